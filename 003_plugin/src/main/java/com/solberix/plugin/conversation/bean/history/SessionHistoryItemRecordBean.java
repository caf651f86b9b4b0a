/*
 * Converts one session's history record between this in-memory bean and the SessionHistoryEntity
 * used for storage. Identifiers, mode, favourite flag, title, timestamp and last query id are
 * copied as they are. The two subject-id lists and the ranking and intent-classification objects
 * are turned into JSON text by HistoryObjectMapper on the way to the entity and parsed back on the
 * way out. toEntity and fromEntity work as a pair, so a field added to one must also be handled in
 * the other, or it is lost on a round trip.
 */
package com.solberix.plugin.conversation.bean.history;

import com.solberix.plugin.conversation.bean.chat.AIIntentClassifyResponseBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.entity.history.SessionHistoryEntity;
import com.solberix.plugin.conversation.util.HistoryObjectMapper;
import com.fr.stable.StringUtils;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import lombok.Data;

import java.util.List;
import java.util.Optional;

/**
 * 对话会话历史记录的实体类
 */
@Data
public class SessionHistoryItemRecordBean {
    private String sessionId;

    private String userId;

    private String subjectId;

    private String tagId;

    private List<String> availableSubjectIds;

    private String conversationMode;

    /**
     * Lombok generates isFavorite() and setFavorite(boolean) for this boolean field, which is why
     * the converters call those names rather than getIsFavorite.
     */
    private boolean isFavorite;

    private String title;

    /**
     * A primitive long, so a bean built without a timestamp carries 0 rather than null into the
     * entity.
     */
    private long updateTime;

    private String lastQueryId;

    private AIRankSubjectResult aiRankSubjectResult;

    private AIIntentClassifyResponseBean intentClassifyInfo;

    private List<String> historySubjectIds;

    /**
     * Builds the entity through its positional constructor, so the arguments must stay in the
     * order of that constructor's parameters; many neighbouring ones are Strings, so a swap would
     * still compile. Each of the four structured fields is serialized only when non-null, and a
     * null one reaches the entity as null rather than as text. A null bean argument fails with a
     * NullPointerException on the first getter.
     */
    public static SessionHistoryEntity toEntity(SessionHistoryItemRecordBean sessionHistoryItemRecordBean){
        return new SessionHistoryEntity(sessionHistoryItemRecordBean.getSessionId()
                ,sessionHistoryItemRecordBean.getUserId()
                ,sessionHistoryItemRecordBean.getSubjectId()
                ,sessionHistoryItemRecordBean.getTagId()
                ,Optional.ofNullable(sessionHistoryItemRecordBean.getAvailableSubjectIds())
                    .map(datasetIds -> HistoryObjectMapper.writeValueAsString(datasetIds))
                    .orElse(null)
                ,sessionHistoryItemRecordBean.getConversationMode()
                ,sessionHistoryItemRecordBean.isFavorite()
                ,sessionHistoryItemRecordBean.getTitle()
                ,sessionHistoryItemRecordBean.getUpdateTime()
                ,sessionHistoryItemRecordBean.getLastQueryId()
                ,Optional.ofNullable(sessionHistoryItemRecordBean.getAiRankSubjectResult())
                    .map(rankSubjectResult -> HistoryObjectMapper.writeValueAsString(rankSubjectResult))
                    .orElse(null)
                ,Optional.ofNullable(sessionHistoryItemRecordBean.getIntentClassifyInfo())
                    .map(intentClassifyInfo -> HistoryObjectMapper.writeValueAsString(intentClassifyInfo))
                    .orElse(null)
                ,Optional.ofNullable(sessionHistoryItemRecordBean.getHistorySubjectIds())
                    .map(historySubjectIds -> HistoryObjectMapper.writeValueAsString(historySubjectIds))
                    .orElse(null)
        );
    }

    /**
     * Reverses toEntity. Each JSON column is parsed only if StringUtils.isNotEmpty accepts it;
     * otherwise the matching bean field keeps its default null and the mapper is never called with
     * that text.
     */
    public static SessionHistoryItemRecordBean fromEntity (SessionHistoryEntity sessionHistoryEntity){
        SessionHistoryItemRecordBean sessionHistoryItemRecordBean = new SessionHistoryItemRecordBean();
        sessionHistoryItemRecordBean.setSessionId(sessionHistoryEntity.getSessionId());
        sessionHistoryItemRecordBean.setUserId(sessionHistoryEntity.getUserId());
        sessionHistoryItemRecordBean.setSubjectId(sessionHistoryEntity.getSubjectId());
        sessionHistoryItemRecordBean.setTagId(sessionHistoryEntity.getTagId());
        if(StringUtils.isNotEmpty(sessionHistoryEntity.getAvailableSubjectIds())){
            // The anonymous TypeReference subclass keeps the List<String> element type available
            // at runtime, which a plain List.class could not express.
            sessionHistoryItemRecordBean.setAvailableSubjectIds(HistoryObjectMapper.readList(sessionHistoryEntity.getAvailableSubjectIds(),new TypeReference<List<String>>() {}));
        }
        sessionHistoryItemRecordBean.setConversationMode(sessionHistoryEntity.getConversationMode());
        sessionHistoryItemRecordBean.setFavorite(sessionHistoryEntity.isFavorite());
        sessionHistoryItemRecordBean.setTitle(sessionHistoryEntity.getTitle());
        sessionHistoryItemRecordBean.setUpdateTime(sessionHistoryEntity.getUpdateTime());
        sessionHistoryItemRecordBean.setLastQueryId(sessionHistoryEntity.getLastQueryId());
        if(StringUtils.isNotEmpty(sessionHistoryEntity.getAiRankSubjectResult())){
            // Single objects can be read with a class literal because, unlike the lists, they have
            // no generic parameter to preserve.
            sessionHistoryItemRecordBean.setAiRankSubjectResult(HistoryObjectMapper.read(sessionHistoryEntity.getAiRankSubjectResult(),AIRankSubjectResult.class));
        }
        if(StringUtils.isNotEmpty(sessionHistoryEntity.getIntentClassifyInfo())){
            sessionHistoryItemRecordBean.setIntentClassifyInfo(HistoryObjectMapper.read(sessionHistoryEntity.getIntentClassifyInfo(),AIIntentClassifyResponseBean.class));
        }
        if(StringUtils.isNotEmpty(sessionHistoryEntity.getHistorySubjectIds())){
            sessionHistoryItemRecordBean.setHistorySubjectIds(HistoryObjectMapper.readList(sessionHistoryEntity.getHistorySubjectIds(),new TypeReference<List<String>>() {}));
        }
        return sessionHistoryItemRecordBean;
    }
}
