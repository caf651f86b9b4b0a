/*
 * Maps one row of fine_ai_subjectuser_count, which holds a Long count for a subject id and user id
 * pair. Like the disambiguation entity, both constructors assign a random UUID string id, and
 * plain getters and setters expose the three columns.
 */
package com.solberix.plugin.conversation.entity.statistics;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

import java.util.UUID;

/**
 * Only single-column indexes exist here. Nothing in this mapping makes a subject/user pair unique,
 * so several rows for one pair are allowed.
 */
@Entity
@Table(name = "fine_ai_subjectuser_count",
        indexes = {
                @Index(name = "ai_count_subject_id_index", columnList = "subject_id"),
                @Index(name = "ai_count_user_id_index", columnList = "user_id")
        })
public class SubjectUserCountEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;

    @Column(name = "user_id")
    private String userId;

    // Boxed Long, so count may be null; code that adds to it must handle null itself.
    @Column(name = "su_count")
    private Long count;

    public SubjectUserCountEntity() {
        this.setId(UUID.randomUUID().toString());
    }

    public SubjectUserCountEntity(String subjectId, String userId, Long count) {
        this.setId(UUID.randomUUID().toString());
        this.subjectId = subjectId;
        this.userId = userId;
        this.count = count;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getUserId() {
        return userId;
    }

    public Long getCount() {
        return count;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCount(Long count) {
        this.count = count;
    }
}
