/*
 * Converts a session's read-status record between this bean and SessionHistoryReadStatusEntity,
 * copying fields one for one except the last query's status. That status is held here as a
 * QueryStatus enum and in the entity as the constant's name.
 */
package com.solberix.plugin.conversation.bean.history;

import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.conversation.entity.history.SessionHistoryReadStatusEntity;
import lombok.Data;

import java.util.Optional;

@Data
public class SessionHistoryReadStatusRecordBean {

    private String sessionId;

    private String lastQueryId;

    private QueryStatus lastQueryStatus;

    /**
     * Lombok names the accessors isRead() and setRead(boolean), matching the calls in the
     * converters.
     */
    private boolean isRead;

    private String userId;

    /**
     * A boxed Long, unlike the primitive in the item record, so a null passes through both
     * converters unchanged.
     */
    private Long updateTime;

    /**
     * A null status becomes a null column rather than text, and fromEntity relies on that to skip
     * it.
     */
    public static SessionHistoryReadStatusEntity toEntity(SessionHistoryReadStatusRecordBean sessionHistoryReadStatusRecordBean){
        return new SessionHistoryReadStatusEntity(sessionHistoryReadStatusRecordBean.getSessionId()
                ,sessionHistoryReadStatusRecordBean.getLastQueryId()
                ,Optional.ofNullable(sessionHistoryReadStatusRecordBean.getLastQueryStatus()).map(QueryStatus::name).orElse(null)
                ,sessionHistoryReadStatusRecordBean.isRead()
                ,sessionHistoryReadStatusRecordBean.getUserId()
                ,sessionHistoryReadStatusRecordBean.getUpdateTime()
        );
    }

    public static SessionHistoryReadStatusRecordBean fromEntity (SessionHistoryReadStatusEntity sessionHistoryReadStatusEntity){
        SessionHistoryReadStatusRecordBean sessionHistoryReadStatusRecordBean = new SessionHistoryReadStatusRecordBean();
        sessionHistoryReadStatusRecordBean.setSessionId(sessionHistoryReadStatusEntity.getSessionId());
        sessionHistoryReadStatusRecordBean.setLastQueryId(sessionHistoryReadStatusEntity.getLastQueryId());
        // valueOf needs the stored text to match a constant name exactly, case included, and
        // throws IllegalArgumentException for text naming no current constant. A null column is
        // skipped and leaves the status null.
        Optional.ofNullable(sessionHistoryReadStatusEntity.getLastQueryStatus())
                .ifPresent(status -> {sessionHistoryReadStatusRecordBean.setLastQueryStatus(QueryStatus.valueOf(status));});
        sessionHistoryReadStatusRecordBean.setRead(sessionHistoryReadStatusEntity.isRead());
        sessionHistoryReadStatusRecordBean.setUserId(sessionHistoryReadStatusEntity.getUserId());
        sessionHistoryReadStatusRecordBean.setUpdateTime(sessionHistoryReadStatusEntity.getUpdateTime());
        return sessionHistoryReadStatusRecordBean;
    }
}
