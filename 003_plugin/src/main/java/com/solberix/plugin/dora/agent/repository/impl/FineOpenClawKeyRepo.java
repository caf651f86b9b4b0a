/*
 * Stores and reads OpenClaw API key records through the conversation database accessor, converting
 * between OpenClawKeyBean and OpenClawKeyEntity at the boundary. Reads run inside runQueryAction
 * and writes inside runDMLAction; each gets an OpenClawKeyDAO from the callback's handle and
 * filters with equality restrictions on id, ownerUserId or encryptedKey. The status and statistics
 * updates load existing entities, change them and call update, skipping rows that are not found,
 * while save inserts when the id is absent. Every public method logs a failure and rethrows it
 * wrapped in RuntimeException. The class holds no fields; buildListAllCondition and toBeans are
 * helpers shared by the listing methods.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyAccessStatRecord;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyBean;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyStatus;
import com.solberix.plugin.dora.agent.dao.key.OpenClawKeyDAO;
import com.solberix.plugin.dora.agent.entity.key.OpenClawKeyEntity;
import com.solberix.plugin.dora.agent.repository.OpenClawKeyRepo;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.data.DataList;
import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.LikeRestriction;
import com.fr.stable.query.restriction.impl.OrRestriction;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * OpenClaw API密钥仓库实现
 */
@AutoBind
public class FineOpenClawKeyRepo implements OpenClawKeyRepo {

    /**
     * Upserts by id: the row is looked up inside the same DML action and updated when present,
     * otherwise added, so repeated saves with one id update the row instead of adding another.
     */
    @Override
    public void save(OpenClawKeyBean openClawKeyBean) {
        // A null bean or a bean without an id is ignored silently, because the existence check
        // needs an id to target a row.
        if (openClawKeyBean == null || openClawKeyBean.getId() == null) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(dao -> {
                OpenClawKeyDAO openClawKeyDAO = dao.getDAO(OpenClawKeyDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", openClawKeyBean.getId()));
                OpenClawKeyEntity entity = openClawKeyBean.toEntity();
                if (openClawKeyDAO.findOne(condition) != null) {
                    openClawKeyDAO.update(entity);
                } else {
                    openClawKeyDAO.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save openclaw key failed, id={}", openClawKeyBean.getId(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns whatever OpenClawKeyBean.fromEntity produces for the single row matching id; when
     * nothing matches, findOne's result is passed to fromEntity as is.
     */
    @Override
    public OpenClawKeyBean findById(String id) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(dao -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                OpenClawKeyDAO openClawKeyDAO = dao.getDAO(OpenClawKeyDAO.class);
                return OpenClawKeyBean.fromEntity(openClawKeyDAO.findOne(condition));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find openclaw key by id failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches by exact equality on the stored encryptedKey column, so the argument must already be
     * in that stored form; no status filter is applied, so inactive keys are returned too.
     */
    @Override
    public OpenClawKeyBean findByEncryptedKey(String encryptedKey) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(dao -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("encryptedKey", encryptedKey));
                OpenClawKeyDAO openClawKeyDAO = dao.getDAO(OpenClawKeyDAO.class);
                return OpenClawKeyBean.fromEntity(openClawKeyDAO.findOne(condition));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find openclaw key by digest failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns every key of the owner whatever its status, unlike listAllKey, which keeps only
     * ACTIVE keys; toBeans turns a null or empty DAO result into an empty list.
     */
    @Override
    public List<OpenClawKeyBean> listByOwnerUserId(String ownerUserId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(dao -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("ownerUserId", ownerUserId));
                OpenClawKeyDAO openClawKeyDAO = dao.getDAO(OpenClawKeyDAO.class);
                return toBeans(openClawKeyDAO.find(condition));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("List openclaw keys failed, ownerUserId={}", ownerUserId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns one page of ACTIVE keys plus the total count of all matching rows, not only those on
     * the page, via findWithTotalCount; filtering, sorting and paging come from
     * buildListAllCondition.
     */
    @Override
    public PageResult<OpenClawKeyBean> listAllKey(String ownerUserId, String keyword, String sortField,
                                                  boolean sortDesc, int page, int pageSize) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(dao -> {
                QueryCondition condition = buildListAllCondition(ownerUserId, keyword, sortField, sortDesc, page, pageSize);
                OpenClawKeyDAO openClawKeyDAO = dao.getDAO(OpenClawKeyDAO.class);
                DataList<OpenClawKeyEntity> pageData = openClawKeyDAO.findWithTotalCount(condition);
                // A missing result or list yields an empty page with total 0 rather than null.
                if (pageData == null || pageData.getList() == null) {
                    return new PageResult<>(Collections.emptyList(), 0L);
                }
                return new PageResult<>(toBeans(pageData.getList()), pageData.getTotalCount());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("List openclaw key page failed, ownerUserId={}, keyword={}, sortField={}",
                    ownerUserId, keyword, sortField, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies aggregated access statistics in one DML action: each record's usageDelta is added to
     * the key's usageCount and its latestAccessTime is merged into lastAccessTime. Null or empty
     * input returns before touching the database.
     */
    @Override
    public void batchUpdateAccessStats(List<OpenClawKeyAccessStatRecord> statRecords) {
        if (statRecords == null || statRecords.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(dao -> {
                OpenClawKeyDAO openClawKeyDAO = dao.getDAO(OpenClawKeyDAO.class);
                for (OpenClawKeyAccessStatRecord statRecord : statRecords) {
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("id", statRecord.getKeyId()));
                    // Records whose key id no longer exists are skipped, so the rest of the batch
                    // still applies.
                    OpenClawKeyEntity entity = openClawKeyDAO.findOne(condition);
                    if (entity == null) {
                        continue;
                    }
                    // Null counters count as zero. Example: usageCount null with usageDelta 5
                    // gives 5; lastAccessTime 1000 with latestAccessTime 900 keeps 1000, so an
                    // older record never moves the last access time backwards.
                    long currentUsageCount = entity.getUsageCount() == null ? 0L : entity.getUsageCount();
                    long currentLastAccessTime = entity.getLastAccessTime() == null ? 0L : entity.getLastAccessTime();
                    entity.setUsageCount(currentUsageCount + statRecord.getUsageDelta());
                    entity.setLastAccessTime(Math.max(currentLastAccessTime, statRecord.getLatestAccessTime()));
                    // updatedTime takes the server clock at the moment of applying, not the
                    // record's access time.
                    entity.setUpdatedTime(System.currentTimeMillis());
                    openClawKeyDAO.update(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Batch update openclaw key access stats failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Changes one key's status only when it belongs to ownerUserId; a key of another owner and an
     * unknown id are both left untouched without error, so callers cannot tell the two cases
     * apart.
     */
    @Override
    public void updateStatusByOwnerUser(String ownerUserId, String id, OpenClawKeyStatus status, long updatedTime) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(dao -> {
                OpenClawKeyDAO openClawKeyDAO = dao.getDAO(OpenClawKeyDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id))
                        .addRestriction(new EqRestriction("ownerUserId", ownerUserId));
                OpenClawKeyEntity entity = openClawKeyDAO.findOne(condition);
                if (entity != null) {
                    entity.setStatus(status);
                    entity.setUpdatedTime(updatedTime);
                    openClawKeyDAO.update(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update openclaw key status failed, ownerUserId={}, id={}", ownerUserId, id, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 更新用户所有的APIKey状态
     *
     * @param ownerUserId 所有者用户ID
     * @param status      状态
     * @param updatedTime 更新时间
     */
    @Override
    public void updateAllStatusByOwnerUser(String ownerUserId, OpenClawKeyStatus status, long updatedTime) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(dao -> {
                OpenClawKeyDAO openClawKeyDAO = dao.getDAO(OpenClawKeyDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("ownerUserId", ownerUserId));
                // Loads every key of the owner, whatever its current status, and updates each
                // inside the same DML action; a null result means there is nothing to change.
                List<OpenClawKeyEntity> entities = openClawKeyDAO.find(condition);
                if (entities == null) {
                    return null;
                }
                for (OpenClawKeyEntity entity : entities) {
                    entity.setStatus(status);
                    entity.setUpdatedTime(updatedTime);
                    openClawKeyDAO.update(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update all openclaw key statuses failed, ownerUserId={}", ownerUserId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the listAllKey query: ACTIVE status always, owner and keyword filters only when
     * non-blank, an optional usageCount sort followed by a createdTime sort, then skip/count
     * paging.
     */
    private QueryCondition buildListAllCondition(String ownerUserId, String keyword, String sortField,
                                                 boolean sortDesc, int page, int pageSize) {
        QueryConditionImpl condition = new QueryConditionImpl();
        condition.addRestriction(new EqRestriction("status", OpenClawKeyStatus.ACTIVE));
        // A blank ownerUserId drops the owner filter, so the page spans active keys of all owners.
        if (StringUtils.isNotBlank(ownerUserId)) {
            condition.addRestriction(new EqRestriction("ownerUserId", ownerUserId));
        }
        // The keyword matches either the key name or the owner's user name through LIKE
        // restrictions joined by OR.
        if (StringUtils.isNotBlank(keyword)) {
            condition.addRestriction(new OrRestriction(Arrays.<Restriction>asList(
                    new LikeRestriction("name", keyword),
                    new LikeRestriction("ownerUserName", keyword)
            )));
        }
        // Only "usageCount" is honoured as a sort field; any other value, including null, leaves
        // creation time as the only order.
        if ("usageCount".equals(sortField)) {
            condition.addSort("usageCount", sortDesc);
        }
        // Added last, createdTime descending is the sole order without a usageCount sort and the
        // tie-breaker with one.
        condition.addSort("createdTime", true);
        // Page numbers are 1-based and both page and pageSize are clamped to at least 1. Example:
        // page 3, pageSize 20 skips 40 rows and takes 20; page 0 or -5 becomes page 1 and skips 0.
        // The 1L makes the skip product long, so large pages do not overflow int.
        int safePage = Math.max(1, page);
        int safePageSize = Math.max(1, pageSize);
        condition.skip((safePage - 1L) * safePageSize);
        condition.count(safePageSize);
        return condition;
    }

    /**
     * Converts each entity with fromEntity keeping order; null or empty input returns the shared
     * immutable empty list, so callers must not add to the result in that case.
     */
    private List<OpenClawKeyBean> toBeans(List<OpenClawKeyEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }
        List<OpenClawKeyBean> beans = new ArrayList<OpenClawKeyBean>();
        for (OpenClawKeyEntity entity : entities) {
            beans.add(OpenClawKeyBean.fromEntity(entity));
        }
        return beans;
    }
}
