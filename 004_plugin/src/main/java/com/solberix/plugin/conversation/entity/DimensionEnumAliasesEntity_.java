/*
 * Static JPA metamodel for DimensionEnumAliasesEntity. The provider fills these five String
 * attributes at startup, so criteria queries can filter by subjectId, tableId, fieldId or
 * dimensionEnum and read aliases with checked attribute names.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DimensionEnumAliasesEntity.class)
public abstract class DimensionEnumAliasesEntity_ extends BaseEntity_ {

    public static volatile SingularAttribute<DimensionEnumAliasesEntity, String> aliases;
    public static volatile SingularAttribute<DimensionEnumAliasesEntity, String> tableId;
    public static volatile SingularAttribute<DimensionEnumAliasesEntity, String> dimensionEnum;
    public static volatile SingularAttribute<DimensionEnumAliasesEntity, String> subjectId;
    public static volatile SingularAttribute<DimensionEnumAliasesEntity, String> fieldId;

}
