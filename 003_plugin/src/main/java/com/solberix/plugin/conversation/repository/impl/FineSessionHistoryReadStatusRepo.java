/*
 * Stores and reads per-session read-status rows through SessionHistoryReadStatusDAO. Reads run
 * inside query actions of ConversationDBAccessorManager's accessor, and writes run inside DML
 * actions. Records leave as SessionHistoryReadStatusRecordBean through fromEntity and come in
 * through toEntity. The list read matches rows by userId, and every other method matches by
 * sessionId. The writes first look the row up with getById, then either update chosen columns or
 * insert. Every method logs a failure and rethrows it wrapped in a RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.history.SessionHistoryReadStatusRecordBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.history.SessionHistoryReadStatusDAO;
import com.solberix.plugin.conversation.entity.history.SessionHistoryReadStatusEntity;
import com.solberix.plugin.conversation.repository.SessionHistoryReadStatusRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineSessionHistoryReadStatusRepo implements SessionHistoryReadStatusRepo {

    /**
     * get session history read status records for user
     *
     * @param userAuthority the user authority
     * @return the list of session history read status records
     */
    @Override
    public List<SessionHistoryReadStatusRecordBean> getAllHistoryReadStatusRecords(
            UserAuthority userAuthority) {
        // A null userAuthority fails at getUserId inside this try, so it is also logged and
        // surfaces as a RuntimeException.
        try {
            QueryCondition condition =
                    new QueryConditionImpl().addRestriction(new EqRestriction("userId",
                            userAuthority.getUserId()));
            // The condition is built outside the lambda and captured by it, so it must stay
            // effectively final; the accessor runs the DAO find and hands back its list.
            List<SessionHistoryReadStatusEntity> entities =
                    ConversationDBAccessorManager.getDbAccessor()
                            .runQueryAction(context -> context
                                    .getDAO(SessionHistoryReadStatusDAO.class).find(condition));
            // Entities map one-to-one to beans in the order the DAO returns them, since no sort is
            // added to the condition.
            return entities
                    .stream().map(SessionHistoryReadStatusRecordBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get all history read status records error:", e);
            // Catching Exception also catches runtime failures, so callers always get a
            // RuntimeException whose cause is the original error.
            throw new RuntimeException(e);
        }
    }

    /**
     * get one session history read status record
     *
     * @param sessionId the session id
     * @return the session history read status record, or null if none exists
     */
    @Override
    public SessionHistoryReadStatusRecordBean getHistoryReadStatusRecord(String sessionId) {
        try {
            QueryCondition condition =
                    new QueryConditionImpl().addRestriction(new EqRestriction("sessionId",
                            sessionId));
            List<SessionHistoryReadStatusEntity> entities =
                    ConversationDBAccessorManager.getDbAccessor()
                            .runQueryAction(context -> context
                                    .getDAO(SessionHistoryReadStatusDAO.class).find(condition));
            // If several rows share the sessionId, only the first one the DAO returns is used;
            // with none, callers get null rather than an empty Optional, unlike
            // getHistoryItemRecord in the history repository.
            return entities.stream().findFirst().map(SessionHistoryReadStatusRecordBean::fromEntity)
                    .orElse(null);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get unread history read status records error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * add or update session history read status
     *
     * @param sessionHistoryReadStatusRecordBean the session history read status record bean
     */
    @Override
    public void addOrUpdateHistoryReadStatusRecord(SessionHistoryReadStatusRecordBean sessionHistoryReadStatusRecordBean) {
        try {
            // getById is passed the sessionId as the row id, and this lookup runs in its own DML
            // action, apart from the write that follows.
            SessionHistoryReadStatusEntity existedEntity =
                    ConversationDBAccessorManager.getDbAccessor()
                            .runDMLAction(context -> (SessionHistoryReadStatusEntity) context
                                    .getDAO(SessionHistoryReadStatusDAO.class)
                                    .getById(sessionHistoryReadStatusRecordBean.getSessionId()));
            // A found row takes the update branch and keeps any column not listed below; a missing
            // row takes the insert branch with the full entity built by toEntity.
            if (existedEntity != null) {
                // update
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    SessionHistoryReadStatusDAO sessionHistoryReadStatusDAO =
                            context.getDAO(SessionHistoryReadStatusDAO.class);
                    QueryCondition condition =
                            new QueryConditionImpl().addRestriction(new
                                    EqRestriction("sessionId",
                                    sessionHistoryReadStatusRecordBean.getSessionId()));
                    // The bean goes through toEntity even on update, so the written values come
                    // from the same mapping an insert would use.
                    SessionHistoryReadStatusEntity updateEntity =
                            SessionHistoryReadStatusRecordBean.toEntity(sessionHistoryReadStatusRecordBean);
                    // Only these five columns are written; sessionId is the match key and stays as
                    // it is.
                    Map<String, Object> map = new HashMap<>();
                    map.put("lastQueryId", updateEntity.getLastQueryId());
                    map.put("lastQueryStatus", updateEntity.getLastQueryStatus());
                    map.put("isRead", updateEntity.isRead());
                    map.put("userId", updateEntity.getUserId());
                    map.put("updateTime", updateEntity.getUpdateTime());
                    sessionHistoryReadStatusDAO.update(map, condition);
                    return null;
                });
            } else {
                // insert
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    SessionHistoryReadStatusDAO sessionHistoryReadStatusDAO =
                            context.getDAO(SessionHistoryReadStatusDAO.class);
                    // Insert adds the whole converted entity, so whatever toEntity fills in,
                    // including the session id, becomes the new row.
                    SessionHistoryReadStatusEntity entity =
                            SessionHistoryReadStatusRecordBean.toEntity(sessionHistoryReadStatusRecordBean);
                    sessionHistoryReadStatusDAO.add(entity);
                    return null;
                });
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .error("Add or update history read status record error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * confirm history read status record
     *
     * @param sessionId the session id
     */
    @Override
    public void confirmHistoryReadStatusRecord(String sessionId) {
        try {
            SessionHistoryReadStatusEntity existedEntity =
                    ConversationDBAccessorManager.getDbAccessor()
                            .runDMLAction(context -> (SessionHistoryReadStatusEntity) context
                                    .getDAO(SessionHistoryReadStatusDAO.class).getById(sessionId));
            // With no row for this sessionId the method does nothing; it never creates a record.
            if (existedEntity != null) {
                // update
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    SessionHistoryReadStatusDAO sessionHistoryReadStatusDAO =
                            context.getDAO(SessionHistoryReadStatusDAO.class);
                    QueryCondition condition =
                            new QueryConditionImpl().addRestriction(new EqRestriction("sessionId"
                                    , sessionId));
                    // Only isRead and updateTime change, and updateTime takes the current epoch
                    // milliseconds from the clock rather than a caller value.
                    Map<String, Object> map = new HashMap<>();
                    map.put("isRead", true);
                    map.put("updateTime", System.currentTimeMillis());
                    sessionHistoryReadStatusDAO.update(map, condition);
                    return null;
                });
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .error("Confirm history read status record error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * delete session history read status if read
     *
     * @param sessionId the session id
     */
    @Override
    public void deleteSessionHistoryReadStatusIfRead(String sessionId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                SessionHistoryReadStatusDAO sessionHistoryQueryDAO =
                        context.getDAO(SessionHistoryReadStatusDAO.class);
                // Both restrictions sit in one condition, so only a row for this session that is
                // already marked read is removed; an unread row for the same session stays.
                QueryCondition condition =
                        new QueryConditionImpl().addRestriction(new
                                EqRestriction("sessionId", sessionId))
                                .addRestriction(new EqRestriction("isRead", true));
                sessionHistoryQueryDAO.remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .error("Delete history read status record error:", e);
            throw new RuntimeException(e);
        }
    }
}
