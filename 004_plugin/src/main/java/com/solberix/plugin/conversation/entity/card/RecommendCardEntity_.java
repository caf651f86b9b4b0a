/*
 * Static JPA metamodel for RecommendCardEntity, filled in by the persistence provider. It gives
 * typed handles for name, cardType and the Integer index and iconIndex attributes, so criteria
 * queries can refer to them without string names.
 */
package com.solberix.plugin.conversation.entity.card;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RecommendCardEntity.class)
public abstract class RecommendCardEntity_ extends BaseEntity_ {
	public static volatile SingularAttribute<RecommendCardEntity, String> name;
	public static volatile SingularAttribute<RecommendCardEntity, String> cardType;
	public static volatile SingularAttribute<RecommendCardEntity, Integer> index;
	public static volatile SingularAttribute<RecommendCardEntity, Integer> iconIndex;
}
