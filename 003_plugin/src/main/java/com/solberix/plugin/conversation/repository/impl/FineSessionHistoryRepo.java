/*
 * Stores and reads a user's session history items through SessionHistoryDAO, run inside the query
 * or DML actions of ConversationDBAccessorManager's accessor. Entities become
 * SessionHistoryItemRecordBean through fromEntity and go back through toEntity. Lists and counts
 * filter by userId, while single-item calls filter by sessionId. The two update methods first look
 * the item up with getById and, only if it exists, write a fixed set of columns, so in this class
 * addHistoryItem is the only insert path. The bulk delete also clears matching
 * SessionHistoryQueryDAO and SessionHistoryReadStatusDAO rows, while the single delete touches
 * only the history table. Every method logs failures and rethrows them wrapped in a
 * RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.history.SessionHistoryItemRecordBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.history.SessionHistoryDAO;
import com.solberix.plugin.conversation.dao.history.SessionHistoryQueryDAO;
import com.solberix.plugin.conversation.dao.history.SessionHistoryReadStatusDAO;
import com.solberix.plugin.conversation.entity.history.SessionHistoryEntity;
import com.solberix.plugin.conversation.repository.SessionHistoryRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.RestrictionFactory;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.NeqRestriction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@AutoBind
public class FineSessionHistoryRepo implements SessionHistoryRepo {

    /**
     * get all session history item records for the user, sorted by update time
     *
     * @param userAuthority user authority
     * @return session history item records
     */
    @Override
    public List<SessionHistoryItemRecordBean> getAllHistoryItemRecords(UserAuthority userAuthority) {
        try {
            // This sorts by updateTime with flag true, while getInactiveHistoryItemRecords passes
            // false, so the two lists come back in opposite updateTime orders.
            QueryCondition queryCondition =
                    new QueryConditionImpl().addRestriction(new EqRestriction("userId",
                            userAuthority.getUserId())).addSort("updateTime", true);
            List<SessionHistoryEntity> entities =
                    ConversationDBAccessorManager.getDbAccessor()
                            .runQueryAction(context -> context.getDAO(SessionHistoryDAO.class)
                                    .find(queryCondition));
            // The query order is kept through the map; a null userAuthority fails at getUserId
            // inside the try and is rethrown wrapped.
            return entities.stream().map(SessionHistoryItemRecordBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory
                    .getLogger()
                    .error("Get all history item records error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * get non-favorite, non-empty session history item records of the user, sorted by update time
     *
     * @param limit         limit number of records to return
     * @param userAuthority user authority
     * @return session history item records
     */
    @Override
    public List<SessionHistoryItemRecordBean> getInactiveHistoryItemRecords(int limit,
                                                                           UserAuthority userAuthority) {
        try {
            // Three restrictions combine: the user's rows, isFavorite false, and lastQueryId not
            // equal to null, which is the javadoc's non-empty test; count(limit) receives the
            // caller's limit on how many rows come back.
            QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new
                            EqRestriction("userId", userAuthority.getUserId()))
                    .addRestriction(new EqRestriction("isFavorite", false))
                    .addRestriction(new NeqRestriction("lastQueryId", null))
                    .addSort("updateTime", false)
                    .count(limit);
            // The condition, including its sort and limit, is fully built before the lambda
            // captures it, so the DAO sees one finished query.
            List<SessionHistoryEntity> entities =
                    ConversationDBAccessorManager.getDbAccessor()
                            .runQueryAction(context -> context.getDAO(SessionHistoryDAO.class)
                                    .find(queryCondition));
            return entities.stream().map(SessionHistoryItemRecordBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory
                    .getLogger()
                    .error("Get inactive history item records error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * get session history item record
     *
     * @param sessionId session's uuid
     * @return session history item record
     */
    @Override
    public Optional<SessionHistoryItemRecordBean> getHistoryItemRecord(String sessionId) {
        try {
            QueryCondition queryCondition = new QueryConditionImpl().addRestriction(new
                    EqRestriction("sessionId", sessionId));
            List<SessionHistoryEntity> entities =
                    ConversationDBAccessorManager.getDbAccessor()
                            .runQueryAction(context -> context.getDAO(SessionHistoryDAO.class)
                                    .find(queryCondition));
            // With several matching rows only the first one the DAO returns is used; with none the
            // result is an empty Optional rather than null.
            return entities.stream().findFirst()
                    .map(SessionHistoryItemRecordBean::fromEntity);
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .error("Get history item record error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * count the user's session history items that have a last query
     *
     * @param userAuthority user authority
     * @return session history item count
     */
    @Override
    public Long countNonEmptyHistoryItemsByUserId(UserAuthority userAuthority) {
        try {
            // This uses the same userId and lastQueryId restrictions as the inactive query but
            // without the isFavorite filter, so favorites are counted too.
            QueryCondition queryCondition =
                    new QueryConditionImpl().addRestriction(new EqRestriction("userId",
                            userAuthority.getUserId())).addRestriction(new
                            NeqRestriction("lastQueryId", null));
            // The boxed Long from the DAO count is returned unchanged.
            Long r =
                    ConversationDBAccessorManager.getDbAccessor()
                            .runQueryAction(context -> context.getDAO(SessionHistoryDAO.class)
                                    .count(queryCondition));
            return r;
        } catch (Exception e) {
            FineLoggerFactory
                    .getLogger()
                    .error("Count history items by user id error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * add a new session history item
     *
     * @param sessionHistoryItemRecordBean session history item record
     */
    @Override
    public void addHistoryItem(SessionHistoryItemRecordBean sessionHistoryItemRecordBean) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                SessionHistoryDAO sessionHistoryDAO = context.getDAO(SessionHistoryDAO.class);
                // No existence check is made before add, unlike the two update methods, which look
                // the row up first.
                SessionHistoryEntity entity = SessionHistoryItemRecordBean.toEntity(sessionHistoryItemRecordBean);
                sessionHistoryDAO.add(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .error("Add history item error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * update session history item basic information
     *
     * @param sessionHistoryItemRecordBean session history item record
     */
    @Override
    public void updateHistoryItemInfo(SessionHistoryItemRecordBean sessionHistoryItemRecordBean) {
        try {
            // The lookup is passed the sessionId as the row id and runs in its own DML action
            // before the write.
            SessionHistoryEntity existedEntity =
                    ConversationDBAccessorManager.getDbAccessor()
                            .runDMLAction(context -> (SessionHistoryEntity) context
                                    .getDAO(SessionHistoryDAO.class)
                                    .getById(sessionHistoryItemRecordBean.getSessionId()));
            // When no item exists the call returns quietly; nothing is inserted.
            if (existedEntity != null) {
                // update
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    SessionHistoryDAO sessionHistoryDAO = context.getDAO(SessionHistoryDAO.class);
                    // The update matches by sessionId, the same key the getById lookup used, so it
                    // targets the row just found.
                    QueryCondition condition =
                            new QueryConditionImpl().addRestriction(new EqRestriction("sessionId",
                                    sessionHistoryItemRecordBean.getSessionId()));
                    SessionHistoryEntity updateEntity =
                            SessionHistoryItemRecordBean.toEntity(sessionHistoryItemRecordBean);
                    // Only isFavorite, title and updateTime are written, so context fields such as
                    // lastQueryId or subjectId are untouched on this path.
                    Map<String, Object> map = new HashMap<>();
                    map.put("isFavorite", updateEntity.isFavorite());
                    map.put("title", updateEntity.getTitle());
                    map.put("updateTime", updateEntity.getUpdateTime());
                    sessionHistoryDAO.update(map, condition);
                    return null;
                });
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .error("Update history item info error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * update session history item context information
     *
     * @param sessionHistoryItemRecordBean session history item record
     */
    @Override
    public void updateHistoryItemContext(SessionHistoryItemRecordBean sessionHistoryItemRecordBean) {
        try {
            SessionHistoryEntity existedEntity =
                    ConversationDBAccessorManager.getDbAccessor()
                            .runDMLAction(context -> (SessionHistoryEntity) context
                                    .getDAO(SessionHistoryDAO.class)
                                    .getById(sessionHistoryItemRecordBean.getSessionId()));
            if (existedEntity != null) {
                // update
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    SessionHistoryDAO sessionHistoryDAO = context.getDAO(SessionHistoryDAO.class);
                    QueryCondition condition =
                            new QueryConditionImpl().addRestriction
                                    (new EqRestriction("sessionId",
                                            sessionHistoryItemRecordBean.getSessionId()));
                    SessionHistoryEntity updateEntity =
                            SessionHistoryItemRecordBean.toEntity(sessionHistoryItemRecordBean);
                    // Ten columns are written, including title and updateTime, which
                    // updateHistoryItemInfo also writes, but not isFavorite, so the favorite flag
                    // survives a context update.
                    Map<String, Object> map = new HashMap<>();
                    map.put("title", updateEntity.getTitle());
                    map.put("subjectId", updateEntity.getSubjectId());
                    map.put("tagId", updateEntity.getTagId());
                    map.put("availableSubjectIds", updateEntity.getAvailableSubjectIds());
                    map.put("conversationMode", updateEntity.getConversationMode());
                    map.put("updateTime", updateEntity.getUpdateTime());
                    // A non-null lastQueryId written here is what makes an item count in
                    // countNonEmptyHistoryItemsByUserId and qualify for
                    // getInactiveHistoryItemRecords.
                    map.put("lastQueryId", updateEntity.getLastQueryId());
                    map.put("aiRankSubjectResult", updateEntity.getAiRankSubjectResult());
                    map.put("intentClassifyInfo", updateEntity.getIntentClassifyInfo());
                    map.put("historySubjectIds", updateEntity.getHistorySubjectIds());
                    sessionHistoryDAO.update(map, condition);
                    return null;
                });
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .error("Update history item context error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * delete session history items and related query snapshots and read status by session ids
     *
     * @param sessionIds session ids
     */
    @Override
    public void deleteHistoryItemsAndQuerySnapshots(List<String> sessionIds) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                // The ids are copied into a HashSet for the IN restriction, so duplicates
                // collapse; for example, the list a, a, b becomes the set a, b.
                QueryCondition condition =
                        new QueryConditionImpl().addRestriction(RestrictionFactory.in
                                ("sessionId",
                                        new HashSet<>(sessionIds)));
                // One condition inside one DML action is applied to all three tables, so the item,
                // its query snapshots and its read-status row are removed in the same action by
                // sessionId.
                context.getDAO(SessionHistoryDAO.class).remove(condition);
                context.getDAO(SessionHistoryQueryDAO.class).remove(condition);
                context.getDAO(SessionHistoryReadStatusDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .error("Delete history items and query snapshots error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * delete session history item by session id
     *
     * @param sessionId session id
     */
    @Override
    public void deleteHistoryItem(String sessionId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition =
                        new QueryConditionImpl().addRestriction(new EqRestriction("sessionId",
                                sessionId));
                // Only the history table is cleared here; query snapshot and read-status rows for
                // the session are left, unlike in deleteHistoryItemsAndQuerySnapshots.
                context.getDAO(SessionHistoryDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .error("Delete history item error:", e);
            // As in the other methods, any failure is logged and rethrown with the original
            // exception as its cause.
            throw new RuntimeException(e);
        }
    }
}
