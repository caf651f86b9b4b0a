/*
 * Static JPA metamodel for FieldAliasesEntity, declaring aliases, tableId, subjectId and fieldId
 * as String attributes. The persistence provider populates them so criteria queries can reference
 * these columns with type checking.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FieldAliasesEntity.class)
public abstract class FieldAliasesEntity_ extends BaseEntity_ {
    public static volatile SingularAttribute<FieldAliasesEntity, String> aliases;
    public static volatile SingularAttribute<FieldAliasesEntity, String> tableId;
    public static volatile SingularAttribute<FieldAliasesEntity, String> subjectId;
    public static volatile SingularAttribute<FieldAliasesEntity, String> fieldId;

}
