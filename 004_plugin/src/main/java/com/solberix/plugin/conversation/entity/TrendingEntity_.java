/*
 * Static JPA metamodel for TrendingEntity, populated by the persistence provider. It gives typed
 * handles for query, subjectId and the Integer queryOrder, so criteria queries can filter or sort
 * without string attribute names.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(TrendingEntity.class)
public abstract class TrendingEntity_ extends BaseEntity_ {
	public static volatile SingularAttribute<TrendingEntity, Integer> queryOrder;
	public static volatile SingularAttribute<TrendingEntity, String> query;
	public static volatile SingularAttribute<TrendingEntity, String> subjectId;
}
