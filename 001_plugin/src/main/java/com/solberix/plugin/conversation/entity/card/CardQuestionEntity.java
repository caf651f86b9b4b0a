/*
 * Maps one question attached to a card in fine_ai_card_question, storing the owning subject id,
 * the card id, the question text and its position index. The four-argument constructor sets those
 * columns but not the id, unlike the preload entities.
 */
package com.solberix.plugin.conversation.entity.card;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * Indexes on card_id and subject_id support fetching all questions of one card or of one subject.
 */
@Entity
@Table(name = "fine_ai_card_question", indexes = {
        @Index(name = "ai_question_card_id_index", columnList = "card_id"),
        @Index(name = "ai_question_subject_id_index", columnList = "subject_id"),
})
public class CardQuestionEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;
    // The question column declares a length of 16777216 characters, far above the JPA default of
    // 255.
    @Column(name = "question", length = 16777216)
    private String question;
    // The field index is stored in column question_index rather than index, which is a reserved
    // word in SQL.
    @Column(name = "question_index")
    private Integer index;
    @Column(name = "card_id")
    private String cardId;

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
