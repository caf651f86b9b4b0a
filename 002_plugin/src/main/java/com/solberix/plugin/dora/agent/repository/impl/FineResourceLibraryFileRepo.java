/*
 * Persists resource library file records through ResourceLibraryFileDAO, running each read in a
 * query action and each write in a DML action from ConversationDBAccessorManager. Beans become
 * entities on the way in through toEntity and are turned back into beans on the way out through
 * fromEntity. Lookups match on id, on owner and name, or on owner, source session and artifact
 * path. Listing is per owner, either paged with keyword and file-type filters or as a short list
 * ordered by last access time. Blank arguments return null or empty results or do nothing, and
 * database failures are logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.library.ResourceLibraryFileBean;
import com.solberix.plugin.dora.agent.dao.library.ResourceLibraryFileDAO;
import com.solberix.plugin.dora.agent.entity.library.ResourceLibraryFileEntity;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.repository.ResourceLibraryFileRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.data.DataList;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.GteRestriction;
import com.fr.stable.query.restriction.impl.LikeRestriction;
import com.fr.stable.query.restriction.impl.OrRestriction;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * ResourceLibraryFileRepo 的 SolbeRix DAO 实现。
 */
@AutoBind
public class FineResourceLibraryFileRepo implements ResourceLibraryFileRepo {

    /**
     * Largest page size that query will use; applyPagination clamps larger requests down to this
     * value.
     */
    private static final int MAX_PAGE_SIZE = 200;

    @Override
    public void save(ResourceLibraryFileBean bean) {
        // isBlank from commons-lang3 treats null, empty and whitespace-only ids as missing, so
        // such beans are ignored without any write.
        if (bean == null || StringUtils.isBlank(bean.getId())) {
            return;
        }
        // The conversion happens before the action, so the same entity instance is used for both
        // the id lookup and the write.
        ResourceLibraryFileEntity entity = ResourceLibraryFileBean.toEntity(bean);
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ResourceLibraryFileDAO dao = context.getDAO(ResourceLibraryFileDAO.class);
                QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("id", entity.getId()));
                // The existence check and the write run inside the same DML action: an id not yet
                // stored is added, and an existing one is updated with this entity.
                if (dao.findOne(condition) == null) {
                    dao.add(entity);
                } else {
                    dao.update(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save resource library file failed, id={}",
                    new Object[]{bean.getId(), e});
            throw new RuntimeException(e);
        }
    }

    @Override
    public ResourceLibraryFileBean findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("id", id));
                // The result of findOne goes straight to fromEntity; save treats a null from
                // findOne as no match.
                return ResourceLibraryFileBean.fromEntity(
                        context.getDAO(ResourceLibraryFileDAO.class).findOne(condition));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find resource library file by id failed, id={}",
                    new Object[]{id, e});
            throw new RuntimeException(e);
        }
    }

    @Override
    public ResourceLibraryFileBean findByOwnerAndName(String ownerId, String name) {
        // Both owner and name are required; if either is blank the lookup is skipped and null is
        // returned.
        if (StringUtils.isBlank(ownerId) || StringUtils.isBlank(name)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("ownerId", ownerId))
                        .addRestriction(new EqRestriction("name", name));
                return ResourceLibraryFileBean.fromEntity(
                        context.getDAO(ResourceLibraryFileDAO.class).findOne(condition));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find resource library file by owner and name failed, ownerId={}",
                    new Object[]{ownerId, e});
            throw new RuntimeException(e);
        }
    }

    @Override
    public ResourceLibraryFileBean findBySource(String ownerId, String sourceSessionId, String sourceArtifactPath) {
        // All three parts of the source key must be present, and the match is on owner, session
        // and artifact path together.
        if (StringUtils.isBlank(ownerId) || StringUtils.isBlank(sourceSessionId)
                || StringUtils.isBlank(sourceArtifactPath)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("ownerId", ownerId))
                        .addRestriction(new EqRestriction("sourceSessionId", sourceSessionId))
                        .addRestriction(new EqRestriction("sourceArtifactPath", sourceArtifactPath));
                return ResourceLibraryFileBean.fromEntity(
                        context.getDAO(ResourceLibraryFileDAO.class).findOne(condition));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find resource library file by source failed, ownerId={}, sessionId={}",
                    new Object[]{ownerId, sourceSessionId, e});
            throw new RuntimeException(e);
        }
    }

    @Override
    public PageResult<ResourceLibraryFileBean> query(String ownerId, String keyword, String fileType, int page, int pageSize) {
        // Without an owner there is nothing to scope the query to, so an empty page with a total
        // of 0 is returned.
        if (StringUtils.isBlank(ownerId)) {
            return new PageResult<>(Collections.emptyList(), 0L);
        }
        try {
            DataList<ResourceLibraryFileEntity> pageData = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // Filters and the createdAt sort are set first, then skip and count are added to
                // the same condition before findWithTotalCount runs.
                QueryCondition condition = buildOwnerCondition(ownerId, keyword, fileType);
                applyPagination(condition, page, pageSize);
                return context.getDAO(ResourceLibraryFileDAO.class).findWithTotalCount(condition);
            });
            if (pageData == null || pageData.getList() == null) {
                return new PageResult<>(Collections.emptyList(), 0L);
            }
            // toBeans is reached only with a non-null list, which it needs because it streams
            // without a null check.
            return new PageResult<>(toBeans(pageData.getList()), pageData.getTotalCount());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Query resource library files failed, ownerId={}", new Object[]{ownerId, e});
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ResourceLibraryFileBean> listRecent(String ownerId, int limit) {
        if (StringUtils.isBlank(ownerId)) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("ownerId", ownerId))
                        .addRestriction(new GteRestriction("lastAccessedAt", 0L));
                condition.addSort("lastAccessedAt", true);
                // The limit is clamped to the range 1 to 50: a limit of 100 asks for 50 rows, and
                // a limit of 0 or any negative value asks for 1.
                condition.count(Math.max(1, Math.min(limit, 50)));
                List<ResourceLibraryFileEntity> entities = context.getDAO(ResourceLibraryFileDAO.class).find(condition);
                // A null list from find becomes an empty list, which also keeps toBeans from
                // streaming null.
                return entities == null ? Collections.<ResourceLibraryFileBean>emptyList() : toBeans(entities);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("List recent resource library files failed, ownerId={}",
                    new Object[]{ownerId, e});
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateLastAccessedAt(String id, long lastAccessedAt) {
        if (StringUtils.isBlank(id)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                ResourceLibraryFileDAO dao = context.getDAO(ResourceLibraryFileDAO.class);
                QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("id", id));
                // The read and the write happen in one DML action; an unknown id leaves everything
                // unchanged and raises no error.
                ResourceLibraryFileEntity entity = dao.findOne(condition);
                if (entity != null) {
                    // Only lastAccessedAt is changed on the loaded entity before the whole entity
                    // is passed to update.
                    entity.setLastAccessedAt(lastAccessedAt);
                    dao.update(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update resource library file access time failed, id={}",
                    new Object[]{id, e});
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        // Blank ids are ignored; otherwise the rows matching the id condition are removed.
        if (StringUtils.isBlank(id)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("id", id));
                context.getDAO(ResourceLibraryFileDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove resource library file failed, id={}",
                    new Object[]{id, e});
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the owner-scoped condition used by query, always sorted by createdAt.
     */
    private QueryCondition buildOwnerCondition(String ownerId, String keyword, String fileType) {
        QueryCondition condition = new QueryConditionImpl()
                .addRestriction(new EqRestriction("ownerId", ownerId));
        if (StringUtils.isNotBlank(keyword)) {
            // The keyword is trimmed once and matched with LIKE against name or description,
            // joined in an OrRestriction so a match in either field is enough.
            String trimmedKeyword = keyword.trim();
            condition.addRestriction(new OrRestriction(Arrays.asList(
                    new LikeRestriction("name", trimmedKeyword),
                    new LikeRestriction("description", trimmedKeyword)
            )));
        }
        // A fileType of "all" in any case and with surrounding spaces means no type filter: " ALL
        // " adds nothing, while " pdf " adds fileType = "pdf".
        if (StringUtils.isNotBlank(fileType) && !"all".equalsIgnoreCase(fileType.trim())) {
            condition.addRestriction(new EqRestriction("fileType", fileType.trim()));
        }
        condition.addSort("createdAt", true);
        return condition;
    }

    /**
     * Pages are 1-based: page is floored at 1 and pageSize is clamped to 1..MAX_PAGE_SIZE. Page 3
     * with pageSize 500 becomes size 200 with skip 400, and page 0 with pageSize 0 becomes page 1,
     * size 1, skip 0. The long cast keeps the skip product from overflowing int.
     */
    private void applyPagination(QueryCondition condition, int page, int pageSize) {
        int safePage = Math.max(1, page);
        int safeSize = Math.max(1, Math.min(pageSize, MAX_PAGE_SIZE));
        condition.skip((long) (safePage - 1) * safeSize);
        condition.count(safeSize);
    }

    /**
     * Maps each entity with fromEntity, keeping its order; the list must not be null, which both
     * callers check first.
     */
    private List<ResourceLibraryFileBean> toBeans(List<ResourceLibraryFileEntity> entities) {
        return entities.stream()
                .map(ResourceLibraryFileBean::fromEntity)
                .collect(Collectors.toList());
    }
}
