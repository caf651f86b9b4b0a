/*
 * Stores and reads per-field semantic information for file data sources, keyed by semanticKey and
 * converted between beans and entities. upsert funnels into upsertBatch, which writes each item
 * with addOrUpdate inside one DML action, so single and batch writes share the same skip rules.
 * Reads by sourceId drop rows with empty businessTerms twice. They do it once as query
 * restrictions and again on the converted beans through toValidBeans. Failures are logged with the
 * raw key or sourceId and rethrown as RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.datacenter.file.FileSemanticInfoBean;
import com.solberix.plugin.dora.agent.entity.datacenter.file.FileSemanticInfoDAO;
import com.solberix.plugin.dora.agent.entity.datacenter.file.FileSemanticInfoEntity;
import com.solberix.plugin.dora.agent.repository.FileSemanticInfoRepo;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.data.DataList;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.LikeRestriction;
import com.fr.stable.query.restriction.impl.NeqRestriction;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 模块说明：
 *
 * 文件语义信息仓储实现
 */
@AutoBind
public class FineFileSemanticInfoRepo implements FileSemanticInfoRepo {
    /**
     * 幂等写入单字段语义信息
     * 入参：bean：文件语义信息；
     * 出参：无；
     * 功能：按 semanticKey 新增或更新。
     */
    @Override
    public void upsert(FileSemanticInfoBean bean) {
        // Checking here avoids opening a DML action for a single unusable bean, although
        // upsertBatch would skip it too.
        if (bean == null || StringUtils.isEmpty(bean.getSemanticKey())) {
            return;
        }
        // Wrapping the bean in a one-element list reuses the batch path, so a single write follows
        // exactly the same rules.
        upsertBatch(Collections.singletonList(bean));
    }

    /**
     * 幂等写入批量字段语义信息
     * 入参：beans：文件语义信息列表；
     * 出参：无；
     * 功能：在同一个事务内完成批量写入，跳过 semanticKey 为空的项。
     */
    @Override
    public void upsertBatch(List<FileSemanticInfoBean> beans) {
        // A null or empty list returns without touching the database.
        if (beans == null || beans.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                FileSemanticInfoDAO dao = context.getDAO(FileSemanticInfoDAO.class);
                for (FileSemanticInfoBean bean : beans) {
                    // Null items and items without a semanticKey are skipped instead of failing
                    // the batch, and the remaining items are still written.
                    if (bean == null || StringUtils.isEmpty(bean.getSemanticKey())) {
                        continue;
                    }
                    // An exception from any one item stops the loop and leaves the action through
                    // the catch below.
                    dao.addOrUpdate(bean.toEntity());
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Upsert file semantic infos failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 按 semanticKey 查询
     * 入参：semanticKey：语义唯一 key；
     * 出参：文件语义信息，不存在返回 null；
     * 功能：根据 semanticKey 查询单条记录。
     */
    @Override
    public FileSemanticInfoBean findBySemanticKey(String semanticKey) {
        if (StringUtils.isEmpty(semanticKey)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                FileSemanticInfoDAO dao = context.getDAO(FileSemanticInfoDAO.class);
                // The entity lookup and its conversion to a bean run in the same query action.
                return FileSemanticInfoBean.fromEntity(findEntityBySemanticKey(dao, semanticKey));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find file semantic info failed, semanticKey={}", semanticKey, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 按 semanticKey 删除语义行
     * 入参：semanticKey：逻辑主键；
     * 出参：无；
     * 功能：删除指定 semanticKey 的记录。
     */
    @Override
    public void deleteBySemanticKey(String semanticKey) {
        if (StringUtils.isEmpty(semanticKey)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                // The delete uses a condition, so it removes every row whose semanticKey equals
                // the argument.
                condition.addRestriction(new EqRestriction("semanticKey", semanticKey));
                context.getDAO(FileSemanticInfoDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Delete file semantic info failed, semanticKey={}", semanticKey, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 按 sourceId 查询全部语义
     * 入参：sourceId：数据源 id；
     * 出参：文件语义信息列表；
     * 功能：返回指定数据源下 businessTerms 非空的全部语义信息。
     */
    @Override
    public List<FileSemanticInfoBean> findBySourceId(String sourceId) {
        if (StringUtils.isEmpty(sourceId)) {
            return Collections.emptyList();
        }
        try {
            List<FileSemanticInfoEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("sourceId", sourceId));
                // Rows without business terms are excluded in the query itself, before sorting.
                addValidBusinessTermsRestriction(condition);
                condition.addSort("updatedAt", true);
                return context.getDAO(FileSemanticInfoDAO.class).find(condition);
            });
            // The converted list is filtered again on businessTerms, so only beans with non-empty
            // terms are returned.
            return toValidBeans(entities);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find file semantic infos failed, sourceId={}", sourceId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 分页查询
     * 入参：sourceId：数据源 id；objectType：对象类型过滤，可空；keyword：businessTerms 模糊关键词，可空；pageIndex：页号；pageSize：页大小；
     * 出参：分页列表；
     * 功能：按 updatedAt 排序返回文件数据源的语义信息。
     */
    @Override
    public PageResult<FileSemanticInfoBean> queryPage(String sourceId, String objectType, String keyword, int pageIndex, int pageSize) {
        if (StringUtils.isEmpty(sourceId)) {
            return new PageResult<>(Collections.emptyList(), 0);
        }
        try {
            DataList<FileSemanticInfoEntity> data = ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("sourceId", sourceId));
                // objectType and keyword are optional, and each restriction is added only when its
                // value is non-empty, so an empty string means no filter.
                if (StringUtils.isNotEmpty(objectType)) {
                    condition.addRestriction(new EqRestriction("objectType", objectType));
                }
                addValidBusinessTermsRestriction(condition);
                if (StringUtils.isNotEmpty(keyword)) {
                    condition.addRestriction(new LikeRestriction("businessTerms", keyword));
                }
                condition.addSort("updatedAt", true);
                // Paging matches the task repository: page and size are floored at 1. Page 2 with
                // size 10 skips 10 rows and takes up to 10.
                int safePage = Math.max(1, pageIndex);
                int safeSize = Math.max(1, pageSize);
                // The long cast keeps the offset product from overflowing int.
                condition.skip((long) (safePage - 1) * safeSize);
                condition.count(safeSize);
                return context.getDAO(FileSemanticInfoDAO.class).findWithTotalCount(condition);
            });
            // A null result or null list gives an empty page with total 0.
            if (data == null || data.getList() == null) {
                return new PageResult<>(Collections.emptyList(), 0);
            }
            // The total is the DAO's count and is not lowered when toValidBeans drops beans from
            // this page.
            List<FileSemanticInfoBean> beans = toValidBeans(data.getList());
            return new PageResult<>(beans, data.getTotalCount());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Query file semantic infos failed, sourceId={}", sourceId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds one inequality for null and one for the empty string, giving findBySourceId and
     * queryPage the same business-terms filter.
     */
    private void addValidBusinessTermsRestriction(QueryConditionImpl condition) {
        condition.addRestriction(new NeqRestriction("businessTerms", null));
        condition.addRestriction(new NeqRestriction("businessTerms", ""));
    }

    private FileSemanticInfoEntity findEntityBySemanticKey(FileSemanticInfoDAO dao, String semanticKey) throws Exception {
        QueryConditionImpl condition = new QueryConditionImpl();
        // Exact match on semanticKey; findOne returns the single matching entity.
        condition.addRestriction(new EqRestriction("semanticKey", semanticKey));
        return dao.findOne(condition);
    }

    /**
     * Null or empty input yields an empty list; otherwise entities map to beans in their original
     * order.
     */
    private List<FileSemanticInfoBean> toBeans(List<FileSemanticInfoEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }
        return entities.stream()
                .map(FileSemanticInfoBean::fromEntity)
                .collect(Collectors.toList());
    }

    private List<FileSemanticInfoBean> toValidBeans(List<FileSemanticInfoEntity> entities) {
        // Drops null beans and beans with empty businessTerms after conversion, keeping the order
        // of the rest.
        return toBeans(entities).stream()
                .filter(bean -> bean != null && StringUtils.isNotEmpty(bean.getBusinessTerms()))
                .collect(Collectors.toList());
    }
}
