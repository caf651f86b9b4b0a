/*
 * Maps one row of the fine_ai_subject_disam table: a text string tied to a subject id and a user
 * id, with a Boolean flag beside it. Both constructors assign a fresh random UUID string as the id
 * before anything else is set, and the getters and setters read and write the four mapped columns.
 */
package com.solberix.plugin.conversation.entity.statistics;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

import java.util.UUID;

/**
 * There are separate indexes for lookups by subject and by user. The composite index serves
 * queries that filter on user_id first, then optionally on is_word, then on subject_id, because a
 * composite index helps only from its leading column.
 */
@Entity
@Table(name = "fine_ai_subject_disam",
        indexes = {
                @Index(name = "ai_disam_subject_id_index", columnList = "subject_id"),
                @Index(name = "ai_disam_user_id_index", columnList = "user_id"),
                @Index(name = "ai_disam_user_word_index", columnList = "user_id, is_word, subject_id")
        })
public class SubjectDisambiguationEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;

    @Column(name = "user_id")
    private String userId;  // 所属用户

    @Column(name = "text")
    private String text;

    @Column(name = "is_word")
    private Boolean word;  // 是否是分词结果.

    // Leaves every mapped column null but still assigns a new random id.
    public SubjectDisambiguationEntity() {
        this.setId(UUID.randomUUID().toString());
    }

    // No argument is checked. Because word is a boxed Boolean, a null here is stored as a null
    // is_word, which is distinct from false.
    public SubjectDisambiguationEntity(String subjectId, String userId, String text, Boolean word) {
        this.setId(UUID.randomUUID().toString());
        this.subjectId = subjectId;
        this.userId = userId;
        this.text = text;
        this.word = word;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getUserId() {
        return userId;
    }

    public String getText() {
        return text;
    }

    public Boolean getWord() {
        return word;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setWord(Boolean word) {
        this.word = word;
    }
}
