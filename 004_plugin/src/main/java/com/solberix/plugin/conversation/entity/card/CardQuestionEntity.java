/*
 * Persistent row of fine_ai_card_question. Each row holds one question text tied to a card id and
 * a subject id, with an Integer position stored in question_index.
 */
package com.solberix.plugin.conversation.entity.card;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * The indexes on card_id and subject_id back queries that select questions by card or by subject.
 */
@Entity
@Table(name = "fine_ai_card_question", indexes = {
		@Index(name = "card_id_index", columnList = "card_id"),
		@Index(name = "subject_id_index", columnList = "subject_id")
})
public class CardQuestionEntity extends BaseEntity {

	@Column(name = "subject_id")
	private String subjectId;

	// The declared length of 16777216 lets the schema generator pick a large text column rather
	// than a short varchar for the question text.
	@Column(name = "question", length = 16777216)
	private String question;

	// This is a boxed Integer, so getIndex returns null when the column is empty; there is no -1
	// default as in TrendingEntity.
	@Column(name = "question_index")
	private Integer index;

	@Column(name = "card_id")
	private String cardId;

	// This constructor assigns no id; setting one is left to the setId method inherited from
	// BaseEntity.
	public CardQuestionEntity(String subjectId, String question, Integer index, String cardId) {
		this.subjectId = subjectId;
		this.question = question;
		this.index = index;
		this.cardId = cardId;
	}

	public CardQuestionEntity() {

	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
}
