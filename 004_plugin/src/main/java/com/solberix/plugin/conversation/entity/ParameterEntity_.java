/*
 * Static JPA metamodel for ParameterEntity. The persistence provider fills these String attributes
 * at startup so criteria queries can filter on subjectId or paramKey and select fields or aliases
 * without string column names.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ParameterEntity.class)
public abstract class ParameterEntity_ extends BaseEntity_ {

    public static volatile SingularAttribute<ParameterEntity, String> paramKey;
    public static volatile SingularAttribute<ParameterEntity, String> aliases;
    public static volatile SingularAttribute<ParameterEntity, String> fields;
    public static volatile SingularAttribute<ParameterEntity, String> subjectId;


}
