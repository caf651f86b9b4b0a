/*
 * Persists the per-round history records of a conversation session, keyed by queryId and grouped
 * by sessionId, converting between SessionHistoryRoundRecordBean and SessionHistoryQueryEntity.
 * Reads filter by session id, optionally narrowed to a set of query ids, and sort on queryTime.
 * Every write method first fetches the row by getById with the queryId in one DML callback, then
 * in a second callback rewrites its own set of columns through a map keyed by column name. Only
 * the two addOrUpdate methods insert a full entity when no row exists; the other writes then do
 * nothing. Failures are logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.history.SessionHistoryRoundRecordBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.history.SessionHistoryQueryDAO;
import com.solberix.plugin.conversation.entity.history.SessionHistoryQueryEntity;
import com.solberix.plugin.conversation.repository.SessionHistoryQueryRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.RestrictionFactory;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineSessionHistoryQueryRepo implements SessionHistoryQueryRepo {
    /**
     * Returns every round of the session, sorted on queryTime with the sort flag false, the
     * opposite of the flag that getHistoryQueryIds passes.
     */
    @Override
    public List<SessionHistoryRoundRecordBean> getAllHistoryRoundRecords(String sessionId) {
        try {
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("sessionId", sessionId))
                    .addSort("queryTime", false);
            // The explicit type witness on runQueryAction fixes the callback's return type to the
            // entity list.
            List<SessionHistoryQueryEntity> entities =
                    ConversationDBAccessorManager.getDbAccessor().<List<SessionHistoryQueryEntity>>runQueryAction(
                            daoContext -> {
                                return daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class).find(condition);
                            }
                    );
            // Each entity becomes a bean through fromEntity, keeping the order the sorted find
            // returned.
            return entities.stream().map(SessionHistoryRoundRecordBean::fromEntity).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get all history round record error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Combines the session equality with an IN over the given query ids, so ids that belong to
     * other sessions are not returned even if listed. The ids are copied into a HashSet, which
     * collapses duplicates. A null list makes the HashSet constructor throw, and that surfaces as
     * a RuntimeException.
     */
    @Override
    public List<SessionHistoryRoundRecordBean> getHistoryRoundRecordsByQueryIds(String sessionId, List<String> queryIds) {
        try {
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("sessionId", sessionId))
                    .addRestriction(RestrictionFactory.in("queryId", new HashSet<>(queryIds)))
                    .addSort("queryTime", false);
            List<SessionHistoryQueryEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    daoContext -> {
                        return daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class).find(condition);
                    }
            );
            return entities.stream().map(SessionHistoryRoundRecordBean::fromEntity).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get history snapshot by query ids error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns only the queryId of each round of the session, sorted on queryTime with the sort
     * flag true.
     */
    @Override
    public List<String> getHistoryQueryIds(String sessionId) {
        try {
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new EqRestriction("sessionId", sessionId))
                    .addSort("queryTime", true);
            List<SessionHistoryQueryEntity> entities =
                    ConversationDBAccessorManager.getDbAccessor().<List<SessionHistoryQueryEntity>>runQueryAction(
                            daoContext -> {
                                return daoContext.<com.solberix.plugin.conversation.dao.history.SessionHistoryQueryDAO>getDAO(com.solberix.plugin.conversation.dao.history.SessionHistoryQueryDAO.class).find(condition);
                            }
                    );
            // The ids keep the order in which find returned their rows.
            return entities.stream().map(SessionHistoryQueryEntity::getQueryId).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get history query ids error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upsert keyed by queryId, with getById taking the queryId as the row id. When a row exists,
     * only the eleven columns put into the map are rewritten, so originQuery, errorCode, errorMsg
     * and report keep their stored values. When none exists, the whole converted entity is
     * inserted.
     */
    @Override
    public void addOrUpdateHistorySnapshot(SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean) {
        try {
            // The existence check and the later write are two separate runDMLAction calls, each
            // with its own daoContext.
            SessionHistoryQueryEntity existedEntity = ConversationDBAccessorManager.getDbAccessor().<SessionHistoryQueryEntity>runDMLAction(
                    daoContext -> {
                        return daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class).getById(sessionHistoryRoundRecordBean.getQueryId());
                    }
            );
            if (null != existedEntity) {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                        daoContext -> {
                            SessionHistoryQueryDAO sessionHistoryQueryDAO = daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class);
                            QueryCondition condition = new QueryConditionImpl()
                                    .addRestriction(new EqRestriction("queryId", sessionHistoryRoundRecordBean.getQueryId()));
                            // The whole bean is converted, but only the map entries reach update.
                            // A getter that returns null still puts a null entry, since HashMap
                            // accepts null values.
                            SessionHistoryQueryEntity updateEntity = SessionHistoryRoundRecordBean.toEntity(sessionHistoryRoundRecordBean);
                            Map<String, Object> map = new HashMap<>();
                            map.put("updateTime", updateEntity.getUpdateTime());
                            map.put("tagId", updateEntity.getTagId());
                            map.put("subjectId", updateEntity.getSubjectId());
                            map.put("queryStatus", updateEntity.getQueryStatus());
                            map.put("intentionStatus", updateEntity.getIntentionStatus());
                            map.put("roundResultType", updateEntity.getRoundResultType());
                            map.put("resolvedCharts", updateEntity.getResolvedCharts());
                            map.put("queryDataResult", updateEntity.getQueryDataResult());
                            map.put("attributionResult", updateEntity.getAttributionResult());
                            map.put("analysisPlanResult", updateEntity.getAnalysisPlanResult());
                            map.put("analysisBreakResult", updateEntity.getAnalysisBreakResult());
                            // This update matches rows on the queryId column through the condition
                            // rather than through getById.
                            sessionHistoryQueryDAO.update(map, condition);
                            return null;
                        }
                );
            } else {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                        daoContext -> {
                            SessionHistoryQueryDAO sessionHistoryQueryDAO = daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class);
                            SessionHistoryQueryEntity entity = SessionHistoryRoundRecordBean.toEntity(sessionHistoryRoundRecordBean);
                            // Insert path: the entire converted entity is added, so fields that
                            // the update map leaves out are written here as well.
                            sessionHistoryQueryDAO.add(entity);
                            return null;
                        }
                );
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Add or update history snapshot error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same upsert shape as addOrUpdateHistorySnapshot, but an existing row only has updateTime,
     * originQuery, queryStatus, errorCode and errorMsg rewritten. Stored result columns such as
     * queryDataResult and attributionResult stay as they were. A missing row is inserted from the
     * full bean, so that path writes every field the conversion fills, results included.
     */
    @Override
    public void addOrUpdateHistorySnapError(SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean) {
        try {
            SessionHistoryQueryEntity existedEntity = ConversationDBAccessorManager.getDbAccessor().<SessionHistoryQueryEntity>runDMLAction(
                    daoContext -> {
                        return daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class).getById(sessionHistoryRoundRecordBean.getQueryId());
                    }
            );
            if (null != existedEntity) {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                        daoContext -> {
                            SessionHistoryQueryDAO sessionHistoryQueryDAO = daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class);
                            QueryCondition condition = new QueryConditionImpl()
                                    .addRestriction(new EqRestriction("queryId", sessionHistoryRoundRecordBean.getQueryId()));
                            Map<String, Object> map = new HashMap<>();
                            // The map is created before the conversion here, unlike the other
                            // updates, but only five of the converted values are copied into it.
                            SessionHistoryQueryEntity updateEntity = SessionHistoryRoundRecordBean.toEntity(sessionHistoryRoundRecordBean);
                            map.put("updateTime", updateEntity.getUpdateTime());
                            map.put("originQuery", updateEntity.getOriginQuery());
                            map.put("queryStatus", updateEntity.getQueryStatus());
                            map.put("errorCode", updateEntity.getErrorCode());
                            map.put("errorMsg", updateEntity.getErrorMsg());
                            sessionHistoryQueryDAO.update(map, condition);
                            return null;
                        }
                );
            } else {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                        daoContext -> {
                            SessionHistoryQueryDAO sessionHistoryQueryDAO = daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class);
                            SessionHistoryQueryEntity entity = SessionHistoryRoundRecordBean.toEntity(sessionHistoryRoundRecordBean);
                            sessionHistoryQueryDAO.add(entity);
                            return null;
                        }
                );
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Add or update history snapshot error result error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Updates only updateTime and queryStatus, and only when a row with this queryId already
     * exists. Otherwise the call does nothing and returns normally.
     */
    @Override
    public void updateHistoryQueryStatus(SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean) {
        try {
            SessionHistoryQueryEntity existedEntity = ConversationDBAccessorManager.getDbAccessor().<SessionHistoryQueryEntity>runDMLAction(
                    daoContext -> {
                        return daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class).getById(sessionHistoryRoundRecordBean.getQueryId());
                    }
            );
            if (null != existedEntity) {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                        daoContext -> {
                            SessionHistoryQueryDAO sessionHistoryQueryDAO = daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class);
                            QueryCondition condition = new QueryConditionImpl()
                                    .addRestriction(new EqRestriction("queryId", sessionHistoryRoundRecordBean.getQueryId()));
                            SessionHistoryQueryEntity updateEntity = SessionHistoryRoundRecordBean.toEntity(sessionHistoryRoundRecordBean);
                            Map<String, Object> map = new HashMap<>();
                            map.put("updateTime", updateEntity.getUpdateTime());
                            map.put("queryStatus", updateEntity.getQueryStatus());
                            sessionHistoryQueryDAO.update(map, condition);
                            return null;
                        }
                );
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update history query status error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Rewrites only attributionResult on an existing row. updateTime is not in the map, so it
     * keeps its stored value, and a missing row is ignored.
     */
    @Override
    public void updateAttributionSnapshot(SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean) {
        try {
            SessionHistoryQueryEntity existedEntity = ConversationDBAccessorManager.getDbAccessor().<SessionHistoryQueryEntity>runDMLAction(
                    daoContext -> {
                        return daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class).getById(sessionHistoryRoundRecordBean.getQueryId());
                    }
            );
            if (null != existedEntity) {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                        daoContext -> {
                            SessionHistoryQueryDAO sessionHistoryQueryDAO = daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class);
                            QueryCondition condition = new QueryConditionImpl()
                                    .addRestriction(new EqRestriction("queryId", sessionHistoryRoundRecordBean.getQueryId()));
                            SessionHistoryQueryEntity updateEntity = SessionHistoryRoundRecordBean.toEntity(sessionHistoryRoundRecordBean);
                            Map<String, Object> map = new HashMap<>();
                            map.put("attributionResult", updateEntity.getAttributionResult());
                            sessionHistoryQueryDAO.update(map, condition);
                            return null;
                        }
                );
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update attribution snapshot error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Rewrites queryStatus and report on an existing row and leaves updateTime untouched. No row
     * is created when none matches the queryId.
     */
    @Override
    public void updateAnalysisReportSnapshot(SessionHistoryRoundRecordBean sessionHistoryRoundRecordBean) {
        try {
            SessionHistoryQueryEntity existedEntity = ConversationDBAccessorManager.getDbAccessor().<SessionHistoryQueryEntity>runDMLAction(
                    daoContext -> {
                        return daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class).getById(sessionHistoryRoundRecordBean.getQueryId());
                    }
            );
            if (null != existedEntity) {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                        daoContext -> {
                            SessionHistoryQueryDAO sessionHistoryQueryDAO = daoContext.<SessionHistoryQueryDAO>getDAO(SessionHistoryQueryDAO.class);
                            QueryCondition condition = new QueryConditionImpl()
                                    .addRestriction(new EqRestriction("queryId", sessionHistoryRoundRecordBean.getQueryId()));
                            // The whole bean is converted, though only two of its values are put
                            // into the map.
                            SessionHistoryQueryEntity updateEntity = SessionHistoryRoundRecordBean.toEntity(sessionHistoryRoundRecordBean);
                            Map<String, Object> map = new HashMap<>();
                            map.put("queryStatus", updateEntity.getQueryStatus());
                            map.put("report", updateEntity.getReport());
                            sessionHistoryQueryDAO.update(map, condition);
                            return null;
                        }
                );
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update analysis report snapshot error:", e);
            throw new RuntimeException(e);
        }
    }
}
