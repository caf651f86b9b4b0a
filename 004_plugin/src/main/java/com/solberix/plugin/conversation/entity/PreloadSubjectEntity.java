/*
 * Records the preload state of a subject in fine_ai_preload_subject: who created it, when it was
 * last updated, whether it is loaded, whether the last update succeeded, and an error message of
 * up to 4000 characters. The full constructor assigns an id from RandomUtils.getUUID(), so the id
 * is independent of subjectId and nothing in this class limits a subject to one row.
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
     * Stored as a boxed Long, so a row may have no update time; callers comparing times must check
     * for null.
     */
    @Column(name = "last_update_time")
    private Long lastUpdateTime;

    @Column(name = "loaded")
    private Boolean loaded;

    /**
     * Kept separate from loaded, so a row can record the outcome of its last update next to its
     * loaded flag, with errorMessage holding the accompanying text.
     */
    @Column(name = "update_success")
    private Boolean updateSuccess;

    @Column(name = "error_message", length = 4000)
    private String errorMessage;

    public PreloadSubjectEntity() {
    }

    public PreloadSubjectEntity(String subjectId, String creatorId, Long lastUpdateTime, Boolean loaded, Boolean updateSuccess, String errorMessage) {
        this.setId(RandomUtils.getUUID());
        this.subjectId = subjectId;
        this.creatorId = creatorId;
        this.lastUpdateTime = lastUpdateTime;
        this.loaded = loaded;
        this.updateSuccess = updateSuccess;
        this.errorMessage = errorMessage;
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
}
