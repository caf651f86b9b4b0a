/*
 * Persistent record of a text a user entered for a subject, flagged as a word or not, mapped to
 * fine_ai_subject_disam. Both constructors assign a fresh random UUID as the id. As a result,
 * saving the same subject, user and text twice creates two separate rows. The indexes serve
 * lookups by subject, by user, by user with word flag and subject, and by text with user and
 * subject.
 */
package com.solberix.plugin.conversation.entity.statistics;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

import java.util.UUID;

/**
 * 模糊词
 *
 */
@Entity
@Table(name = "fine_ai_subject_disam",
       indexes = {@Index(name = "ai_disam_subject_id_index", columnList = "subject_id"),
                  @Index(name = "ai_disam_user_id_index", columnList = "user_id"),
                  @Index(name = "ai_disam_user_word_index", columnList = "user_id, is_word, subject_id"),
                  @Index(name = "ai_disam_text_user_subj_idx", columnList = "text, user_id, subject_id")})
public class SubjectDisambiguationEntity extends BaseEntity {
    @Column(name = "subject_id")
    private String subjectId;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "text")
    private String text;
    // Boxed, so the flag may be null as well as true or false.
    @Column(name = "is_word")
    private Boolean word;

    public SubjectDisambiguationEntity() {
        super();
        // Even the no-arg constructor sets an id, so every new instance has a distinct one from
        // the start.
        setId(UUID.randomUUID().toString());
    }

    public SubjectDisambiguationEntity(String subjectId, String userId, String text, Boolean word) {
        setId(UUID.randomUUID().toString());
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
