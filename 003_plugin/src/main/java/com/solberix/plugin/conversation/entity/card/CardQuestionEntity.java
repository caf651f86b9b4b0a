/*
 * Maps one row of fine_ai_card_question, holding a question text with the subject, card and chat
 * type it is filed under and its position index. The card_id, subject_id and chat_type columns are
 * indexed for filtering, and BaseEntity supplies the id.
 */
package com.solberix.plugin.conversation.entity.card;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * 卡片问题表
 */
@Entity
@Table(name = "fine_ai_card_question", indexes = {
        @Index(name = "ai_question_card_id_index", columnList = "card_id"),
        @Index(name = "ai_question_subject_id_index", columnList = "subject_id"),
        @Index(name = "ai_question_chat_type", columnList = "chat_type")
})
public class CardQuestionEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;
    // The declared length of 16777216 allows long question text, but this class itself enforces no
    // limit.
    @Column(name = "question", length = 16777216)
    private String question;
    // The Java field index is stored in the column question_index, so any column-level query must
    // use that name.
    @Column(name = "question_index")
    private Integer index;
    @Column(name = "card_id")
    private String cardId;
    @Column(name = "chat_type")
    private String chatType;

    // Unlike RecommendCardEntity, this constructor never calls setId, so the id stays as
    // BaseEntity leaves a new object until setId is called.
    public CardQuestionEntity(String subjectId, String question, Integer index, String cardId,String chatType) {
        this.subjectId = subjectId;
        this.question = question;
        this.index = index;
        this.cardId = cardId;
        this.chatType = chatType;
    }


    // The persistence layer needs this no-argument constructor to build instances when it loads
    // rows; all fields start null.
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

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }
}
