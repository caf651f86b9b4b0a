/*
 * Maps a session's read state to the table fine_ai_conv_read_status, with an index on user_id for
 * per-user lookups. The full constructor derives the row id from the session id. The no-arg
 * constructor leaves that step to whoever fills the fields.
 */
package com.solberix.plugin.conversation.entity.history;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * Read status of a user's session: the last query of the session, its status, and whether the
 * user has read it. One row per session, keyed by the session id.
 */
@Entity
@Table(name = "fine_ai_conv_read_status", indexes = {
        @Index(name = "ai_read_status_user_id_idx", columnList = "user_id")
})
public class SessionHistoryReadStatusEntity extends BaseEntity {

    @Column(name = "session_id")
    private String sessionId;
    @Column(name = "last_query_id")
    private String lastQueryId;
    @Column(name = "last_query_status")
    private String lastQueryStatus;
    // The field is named isRead, but its accessors are isRead and setRead, which expose a boolean
    // property called read. It is stored in the is_read column.
    @Column(name = "is_read")
    private boolean isRead;
    @Column(name = "user_id")
    private String userId;
    // A boxed Long, so rows built with the no-arg constructor have a null update time.
    @Column(name = "update_time")
    private Long updateTime;

    public SessionHistoryReadStatusEntity() {
    }

    public SessionHistoryReadStatusEntity(String sessionId, String lastQueryId, String lastQueryStatus, boolean isRead,
                                          String userId, Long updateTime) {
        // String.valueOf turns a null sessionId into the text "null" rather than a null id, so
        // every row built with a null session id gets that same id.
        this.setId(String.valueOf(sessionId));
        this.sessionId = sessionId;
        this.lastQueryId = lastQueryId;
        this.lastQueryStatus = lastQueryStatus;
        this.isRead = isRead;
        this.userId = userId;
        this.updateTime = updateTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    // Changes only sessionId. The row id set by the full constructor stays as it was, so after
    // this call the two no longer match.
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getLastQueryId() {
        return lastQueryId;
    }

    public void setLastQueryId(String lastQueryId) {
        this.lastQueryId = lastQueryId;
    }

    public String getLastQueryStatus() {
        return lastQueryStatus;
    }

    public void setLastQueryStatus(String lastQueryStatus) {
        this.lastQueryStatus = lastQueryStatus;
    }

    public boolean isRead() {
        return isRead;
    }

    // Named setRead to pair with isRead, as the boolean property naming convention expects.
    public void setRead(boolean read) {
        isRead = read;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }
}
