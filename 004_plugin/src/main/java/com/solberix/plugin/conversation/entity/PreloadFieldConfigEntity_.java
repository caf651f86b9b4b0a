/*
 * Static JPA metamodel for PreloadFieldConfigEntity, filled by the persistence provider at startup
 * so criteria queries can address each preload setting through a typed attribute.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PreloadFieldConfigEntity.class)
public abstract class PreloadFieldConfigEntity_ extends BaseEntity_ {

    /**
     * The type parameters mirror the entity's boxed field types: Integer for dataLengthLimit and
     * Boolean for fuzzMatch and loadEnum. They must change together with those fields.
     */
    public static volatile SingularAttribute<PreloadFieldConfigEntity, Integer> dataLengthLimit;
    public static volatile SingularAttribute<PreloadFieldConfigEntity, String> dataFormat;
    public static volatile SingularAttribute<PreloadFieldConfigEntity, Boolean> fuzzMatch;
    public static volatile SingularAttribute<PreloadFieldConfigEntity, String> tableId;
    public static volatile SingularAttribute<PreloadFieldConfigEntity, Boolean> loadEnum;
    public static volatile SingularAttribute<PreloadFieldConfigEntity, String> subjectId;
    public static volatile SingularAttribute<PreloadFieldConfigEntity, String> fieldId;
    public static volatile SingularAttribute<PreloadFieldConfigEntity, String> fieldPreloadType;

}
