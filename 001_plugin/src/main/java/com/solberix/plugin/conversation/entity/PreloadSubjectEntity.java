/*
 * Maps one row of fine_ai_preload_subject. For a subject it records the creator, the last update
 * time, whether it is loaded, whether the last update succeeded, any error text and a description.
 * The full constructor creates a new row with a fresh id, and the no-argument constructor serves
 * the persistence layer when it loads existing rows. PreloadSubjectEntity_ exposes these same
 * columns for criteria queries.
 */
package com.solberix.plugin.conversation.entity;

import com.solberix.utils.RandomUtils;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;

@Entity
@Table(name = "fine_ai_preload_subject")
public class PreloadSubjectEntity extends BaseEntity {

    @Column(name = "subject_id")
    private String subjectId;
    @Column(name = "creator_id")
    private String creatorId;
    /**
     * The wrapper types used for the timestamp and both flags let each of them be null when unset.
     */
    @Column(name = "last_update_time")
    private Long lastUpdateTime;
    @Column(name = "loaded")
    private Boolean loaded;
    @Column(name = "update_success")
    private Boolean updateSuccess;
    /**
     * errorMessage and subjectDesc declare lengths of 4000 and 2000; the other string columns keep
     * the JPA default length of 255.
     */
    @Column(name = "error_message", length = 4000)
    private String errorMessage;
    @Column(name = "subject_desc", length = 2000)
    private String subjectDesc;

    public PreloadSubjectEntity() {
    }

    public PreloadSubjectEntity(String subjectId, String creatorId, Long lastUpdateTime, Boolean loaded, Boolean updateSuccess, String errorMessage, String subjectDesc) {
        // Assigns a new id from RandomUtils.getUUID() on every call, so each row constructed here
        // gets its own id instead of one chosen by the caller.
        this.setId(RandomUtils.getUUID());
        this.subjectId = subjectId;
        this.creatorId = creatorId;
        this.lastUpdateTime = lastUpdateTime;
        this.loaded = loaded;
        this.updateSuccess = updateSuccess;
        this.errorMessage = errorMessage;
        this.subjectDesc = subjectDesc;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public Boolean getLoaded() {
        return loaded;
    }

    public Boolean getUpdateSuccess() {
        return updateSuccess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getSubjectDesc() {
        return subjectDesc;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setLastUpdateTime(Long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setLoaded(Boolean loaded) {
        this.loaded = loaded;
    }

    public void setUpdateSuccess(Boolean updateSuccess) {
        this.updateSuccess = updateSuccess;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setSubjectDesc(String subjectDesc) {
        this.subjectDesc = subjectDesc;
    }

}
