/*
 * Static JPA metamodel for CardQuestionEntity, populated by the persistence provider. It exposes
 * typed handles for question, cardId, subjectId and the Integer index, so criteria queries can
 * filter by card or subject and sort by position.
 */
package com.solberix.plugin.conversation.entity.card;

import com.fr.stable.db.entity.BaseEntity_;
import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CardQuestionEntity.class)
public abstract class CardQuestionEntity_ extends BaseEntity_ {
	public static volatile SingularAttribute<CardQuestionEntity, String> question;
	public static volatile SingularAttribute<CardQuestionEntity, String> cardId;
	public static volatile SingularAttribute<CardQuestionEntity, Integer> index;
	public static volatile SingularAttribute<CardQuestionEntity, String> subjectId;
}
