/*
 * Static JPA metamodel for TableAliasesEntity. It gives typed handles for the aliases, tableId and
 * subjectId string attributes, which the persistence provider fills in at startup for use in
 * criteria queries.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TableAliasesEntity.class)
public abstract class TableAliasesEntity_ extends BaseEntity_ {
	public static volatile SingularAttribute<TableAliasesEntity, String> aliases;
	public static volatile SingularAttribute<TableAliasesEntity, String> tableId;
	public static volatile SingularAttribute<TableAliasesEntity, String> subjectId;
}
