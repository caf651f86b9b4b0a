/*
 * Persists and reads file dataset update tasks through the shared conversation database accessor,
 * converting between task beans and stored entities at each boundary. Writes (create, update) run
 * as DML actions and reads run as query actions. Each one gets its own DAO from the context it is
 * handed, so no state is kept between calls. Every public method returns early on a null bean or
 * an empty id or sourceId. Any failure is logged with the id masked by maskId and rethrown wrapped
 * in a RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.datacenter.file.FileDatasetUpdateTaskBean;
import com.solberix.plugin.dora.agent.entity.datacenter.file.FileDatasetUpdateTaskDAO;
import com.solberix.plugin.dora.agent.entity.datacenter.file.FileDatasetUpdateTaskEntity;
import com.solberix.plugin.dora.agent.repository.FileDatasetUpdateTaskRepo;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.data.DataList;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 模块说明：
 *
 * 文件数据集更新任务仓储实现
 */
@AutoBind
public class FineFileDatasetUpdateTaskRepo implements FileDatasetUpdateTaskRepo {
    /**
     * Status value matched exactly against the status column in existsLoadingBySourceId; tasks
     * stored with any other spelling or case are not counted as loading.
     */
    private static final String STATUS_LOADING = "LOADING";

    /**
     * 创建更新任务
     * 入参：bean：更新任务；
     * 出参：无；
     * 功能：持久化文件数据集更新任务。
     */
    @Override
    public void create(FileDatasetUpdateTaskBean bean) {
        // A missing bean or empty id is ignored silently, so the caller gets no error and nothing
        // is written.
        if (bean == null || StringUtils.isEmpty(bean.getId())) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                FileDatasetUpdateTaskDAO dao = context.getDAO(FileDatasetUpdateTaskDAO.class);
                // The bean is converted to an entity and added as a new row, using the DAO taken
                // from this action's context.
                dao.add(bean.toEntity());
                return null;
            });
        } catch (Exception e) {
            // The id is masked before logging, then the checked failure is rethrown unchecked so
            // the caller still sees it.
            FineLoggerFactory.getLogger().error("Create file update task failed, taskId={}", maskId(bean.getId()), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 更新任务
     * 入参：bean：更新任务；
     * 出参：无；
     * 功能：更新文件数据集更新任务。
     */
    @Override
    public void update(FileDatasetUpdateTaskBean bean) {
        // Same silent skip as create: no row is touched when the bean or its id is missing.
        if (bean == null || StringUtils.isEmpty(bean.getId())) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                FileDatasetUpdateTaskDAO dao = context.getDAO(FileDatasetUpdateTaskDAO.class);
                dao.update(bean.toEntity());
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update file update task failed, taskId={}", maskId(bean.getId()), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 判断是否存在更新中的任务
     * 入参：sourceId：数据源唯一 id；
     * 出参：boolean，是否存在 LOADING 状态任务；
     * 功能：检查指定数据源是否存在 LOADING 状态的任务。
     */
    @Override
    public boolean existsLoadingBySourceId(String sourceId) {
        if (StringUtils.isEmpty(sourceId)) {
            return false;
        }
        try {
            // Boolean.TRUE.equals turns a null result from the query action into false instead of
            // failing on unboxing.
            return Boolean.TRUE.equals(ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                FileDatasetUpdateTaskDAO dao = context.getDAO(FileDatasetUpdateTaskDAO.class);
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("sourceId", sourceId));
                condition.addRestriction(new EqRestriction("status", STATUS_LOADING));
                // Only existence matters, so the query is limited to one row.
                condition.count(1);
                return dao.findOne(condition) != null;
            }));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Check loading file update task failed, sourceId={}", maskId(sourceId), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 按 id 查询任务
     * 入参：id：任务 id；
     * 出参：数据集更新任务，不存在返回 null；
     * 功能：根据任务 id 加载任务。
     */
    @Override
    public FileDatasetUpdateTaskBean findById(String id) {
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                FileDatasetUpdateTaskDAO dao = context.getDAO(FileDatasetUpdateTaskDAO.class);
                // Both the id lookup and the entity-to-bean conversion run inside the same query
                // action.
                return FileDatasetUpdateTaskBean.fromEntity(findEntityById(dao, id));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find file update task failed, taskId={}", maskId(id), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 分页查询任务
     * 入参：sourceId：数据源唯一 id；pageIndex：页号；pageSize：每页条数；
     * 出参：分页任务列表，总条数；
     * 功能：按发起时间排序返回指定数据集的更新任务。
     */
    @Override
    public PageResult<FileDatasetUpdateTaskBean> queryBySourceId(String sourceId, int pageIndex, int pageSize) {
        if (StringUtils.isEmpty(sourceId)) {
            return new PageResult<>(Collections.emptyList(), 0);
        }
        try {
            DataList<FileDatasetUpdateTaskEntity> data = ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("sourceId", sourceId));
                condition.addSort("startedAt", true);
                // Page numbers start at 1, and page and size values below 1 are raised to 1. For
                // example, pageIndex 3 with pageSize 20 skips 40 rows and takes up to 20, while
                // pageIndex 0 acts as page 1.
                int safePage = Math.max(1, pageIndex);
                int safeSize = Math.max(1, pageSize);
                // The cast makes the offset multiply in long, so a large page number times a large
                // page size does not overflow int.
                condition.skip((long) (safePage - 1) * safeSize);
                condition.count(safeSize);
                return context.getDAO(FileDatasetUpdateTaskDAO.class).findWithTotalCount(condition);
            });
            // A null result or null list yields an empty page with total 0 rather than a
            // NullPointerException.
            if (data == null || data.getList() == null) {
                return new PageResult<>(Collections.emptyList(), 0);
            }
            // The total is the count reported by findWithTotalCount for the whole condition, not
            // the size of this page.
            return new PageResult<>(toBeans(data.getList()), data.getTotalCount());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Query file update tasks failed, sourceId={}", maskId(sourceId), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 掩码 id
     */
    private String maskId(String value) {
        // Null or empty values are returned as given, so the log shows them unchanged.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        String trimmed = value.trim();
        // Ids of 8 characters or fewer after trimming are fully hidden. Longer ones keep their
        // first and last 4 characters, so "abcdef123456" becomes "abcd****3456".
        if (trimmed.length() <= 8) {
            return "****";
        }
        return trimmed.substring(0, 4) + "****" + trimmed.substring(trimmed.length() - 4);
    }

    /**
     * 按 id 查找实体
     */
    private FileDatasetUpdateTaskEntity findEntityById(FileDatasetUpdateTaskDAO dao, String id) throws Exception {
        QueryConditionImpl condition = new QueryConditionImpl();
        // Exact match on the id column; findOne returns the single entity for it.
        condition.addRestriction(new EqRestriction("id", id));
        return dao.findOne(condition);
    }

    /**
     * 转换实体列表
     */
    private List<FileDatasetUpdateTaskBean> toBeans(List<FileDatasetUpdateTaskEntity> entities) {
        // Null or empty input yields an empty list; otherwise each entity is converted in order.
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }
        return entities.stream()
                .map(FileDatasetUpdateTaskBean::fromEntity)
                .collect(Collectors.toList());
    }
}
