/*
 * Maps one subject-to-tag link in fine_ai_subject_to_tag, where each row pairs one subject id with
 * one tag id. Unlike the preload entities, this class has no constructor that assigns an id.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * Separate indexes on subject_id and tag_id support lookups from either side, whether finding the
 * tags of a subject or the subjects of a tag.
 */
@Entity
@Table(name = "fine_ai_subject_to_tag", indexes = {
        @Index(name = "ai_tag_subject_id_index", columnList = "subject_id"),
        @Index(name = "ai_tag_tag_id_index", columnList = "tag_id"),
})
public class SubjectToTagEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;
    @Column(name = "tag_id")
    private String tagId;

    public String getSubjectId() {
        return subjectId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }
}
