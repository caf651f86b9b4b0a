/*
 * Maps one conversation session to a row of fine_ai_conv_history, keyed by its session id. The row
 * holds the owning user, the chosen subject and tag, candidate and past subject ids, mode,
 * favorite flag, title, update time and the id of the latest query. Two columns of 64 * 1024
 * characters hold ranking and intent-classification results as opaque strings. The session_id,
 * user_id and update_time columns are indexed, so filtering and ordering on them have index
 * support.
 */
package com.solberix.plugin.conversation.entity.history;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/**
 * 会话历史表
 */
@Entity
@Table(name = "fine_ai_conv_history" , indexes = {
        @Index(name = "ai_history_session_id_index", columnList = "session_id"),
        @Index(name = "ai_history_user_id_index" , columnList = "user_id"),
        @Index(name = "ai_history_update_time_index" , columnList = "update_time")
})
public class SessionHistoryEntity extends BaseEntity {

    @Column(name = "session_id")
    private String sessionId;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "subject_id")
    private String subjectId;
    @Column(name = "tag_id")
    private String tagId;
    // Stored as one string of up to 4000 characters; this class never parses it, so any list
    // structure inside it is up to the code that reads and writes it.
    @Column(name = "available_subject_ids" , length = 4000)
    private String availableSubjectIds;
    @Column(name = "conversation_mode")
    private String conversationMode;
    // Boxed, so on an object made with the no-argument constructor it stays null until it is set.
    @Column(name = "is_favorite")
    private Boolean isFavorite;
    @Column(name = "title")
    private String title;
    // Holds a Long, and the index on update_time supports sorting sessions by this value.
    @Column(name = "update_time")
    private Long updateTime;
    @Column(name = "last_query_id")
    private String lastQueryId;
    // 64 * 1024 gives a declared length of 65536 characters for each of the two result columns.
    @Column(name = "ai_rank_subject_result" , length = 64 * 1024)
    private String aiRankSubjectResult;
    @Column(name = "intent_classify_info" , length = 64 * 1024)
    private String intentClassifyInfo;
    @Column(name = "history_subject_ids" , length = 4000)
    private String historySubjectIds;

    public SessionHistoryEntity() {
    }

    // Sets the primary key to String.valueOf(sessionId), so the id and session_id hold the same
    // text. With a null sessionId the id becomes the four-character string "null", while
    // session_id stays null. Most of the thirteen parameters are adjacent Strings, so a swapped
    // argument compiles without warning.
    public SessionHistoryEntity(String sessionId, String userId, String subjectId, String tagId, String availableSubjectIds, String conversationMode, Boolean isFavorite, String title, Long updateTime, String lastQueryId, String aiRankSubjectResult, String intentClassifyInfo, String historySubjectIds) {
        this.setId(String.valueOf(sessionId));
        this.sessionId = sessionId;
        this.userId = userId;
        this.subjectId = subjectId;
        this.tagId = tagId;
        this.availableSubjectIds = availableSubjectIds;
        this.conversationMode = conversationMode;
        this.isFavorite = isFavorite;
        this.title = title;
        this.updateTime = updateTime;
        this.lastQueryId = lastQueryId;
        this.aiRankSubjectResult = aiRankSubjectResult;
        this.intentClassifyInfo = intentClassifyInfo;
        this.historySubjectIds = historySubjectIds;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getAvailableSubjectIds() {
        return availableSubjectIds;
    }

    public void setAvailableSubjectIds(String availableSubjectIds) {
        this.availableSubjectIds = availableSubjectIds;
    }

    public String getConversationMode() {
        return conversationMode;
    }

    public void setConversationMode(String conversationMode) {
        this.conversationMode = conversationMode;
    }

    // Returns the boxed value, which can be null; assigning that null result to a primitive
    // boolean throws NullPointerException.
    public Boolean isFavorite() {
        return isFavorite;
    }

    // Takes a primitive boolean, so this setter can never put null back into the field.
    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    // Takes a primitive long, so once updateTime is set through this setter it cannot be cleared
    // back to null.
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getLastQueryId() {
        return lastQueryId;
    }

    public void setLastQueryId(String lastQueryId) {
        this.lastQueryId = lastQueryId;
    }

    public String getAiRankSubjectResult() {
        return aiRankSubjectResult;
    }

    public void setAiRankSubjectResult(String aiRankSubjectResult) {
        this.aiRankSubjectResult = aiRankSubjectResult;
    }

    public String getIntentClassifyInfo() {
        return intentClassifyInfo;
    }

    public void setIntentClassifyInfo(String intentClassifyInfo) {
        this.intentClassifyInfo = intentClassifyInfo;
    }

    public String getHistorySubjectIds() {
        return historySubjectIds;
    }

    public void setHistorySubjectIds(String historySubjectIds) {
        this.historySubjectIds = historySubjectIds;
    }
}
