/*
 * Stores data center nodes and converts at the boundary between DataCenterNodeBean and
 * DataCenterNodeEntity through fromEntity and toEntity. All DAO work runs inside accessor
 * callbacks. Single lookups build one equality restriction per field/value pair, and parent or
 * type lookups share queryByField. Reads and deletes that take many ids first pass them through
 * normalizeIds, which drops empty ids and keeps their order. The ids are then split into IN
 * restrictions of at most MAX_IN_BATCH_SIZE each, and batched reads are re-sorted to follow the
 * requested id order. Database failures are logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.base.tuple.Pair;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.entity.datacenter.DataCenterNodeDAO;
import com.solberix.plugin.dora.agent.entity.datacenter.DataCenterNodeEntity;
import com.solberix.plugin.dora.agent.repository.DataCenterNodeRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 数据中心节点仓库实现
 */
@AutoBind
public class FineDataCenterNodeRepo implements DataCenterNodeRepo {

    @Override
    public List<DataCenterNodeBean> getAll() {
        try {
            // An empty QueryConditionImpl carries no restriction, so every stored node is loaded
            // and converted.
            List<DataCenterNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                return dao.find(new QueryConditionImpl());
            });
            return entities.stream()
                    .map(DataCenterNodeBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data center nodes error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public DataCenterNodeBean getById(String id) {
        // The id is wrapped as a single ("id", id) pair, so it reuses the same findOne path as
        // getByUniqueKey.
        return DataCenterNodeBean.fromEntity(getEntity(Collections.singletonList(new Pair<>("id", id))));
    }

    @Override
    public List<DataCenterNodeBean> getByIds(Set<String> ids) {
        // For example, the input {"a", "", "b"} becomes {"a", "b"}. If nothing valid is left, the
        // method returns an immutable empty list without querying.
        LinkedHashSet<String> validIds = normalizeIds(ids);
        if (validIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<DataCenterNodeBean> nodes = queryByIdsInBatch(validIds);
        // The batched query returns nodes chunk by chunk, in database order. The sort puts them
        // back into the caller's id order.
        return sortByIds(validIds, nodes);
    }

    @Override
    public DataCenterNodeBean getByUniqueKey(String sourceId, String entryId) {
        // Both pairs become restrictions on the same condition, so the lookup needs sourceId and
        // entryId together.
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("sourceId", sourceId));
        params.add(new Pair<>("entryId", entryId));
        return DataCenterNodeBean.fromEntity(getEntity(params));
    }

    private DataCenterNodeEntity getEntity(List<Pair<String, String>> params) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                QueryConditionImpl condition = new QueryConditionImpl();
                // Every pair adds its own EqRestriction to the single condition. findOne is then
                // asked for one matching entity.
                params.forEach(value -> condition.addRestriction(new EqRestriction(value.getFirst(), value.getSecond())));
                return dao.findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data center node error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DataCenterNodeBean> getByParentId(String parentId) {
        // This returns the direct children of the parent, meaning rows whose parentId field equals
        // the given value exactly.
        return queryByField("parentId", parentId);
    }

    /**
     * 根据指定字段精确查询数据中心节点
     *
     * @param fieldName  字段名
     * @param fieldValue 字段值
     * @return 匹配的节点列表
     */
    private List<DataCenterNodeBean> queryByField(String fieldName, String fieldValue) {
        try {
            List<DataCenterNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                // This is a single equality restriction. The list may be empty when no row
                // matches.
                condition.addRestriction(new EqRestriction(fieldName, fieldValue));
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                return dao.find(condition);
            });
            return entities.stream()
                    .map(DataCenterNodeBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Query data center nodes error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void add(DataCenterNodeBean bean) {
        // Conversion runs before executeAdd's try block, so an exception from toEntity reaches the
        // caller without being logged or wrapped.
        DataCenterNodeEntity entity = DataCenterNodeBean.toEntity(bean);
        executeAdd(entity);
    }

    @Override
    public void batchAdd(List<DataCenterNodeBean> beans) {
        if (beans == null || beans.isEmpty()) {
            return;
        }
        // All beans are converted before the accessor action opens. A conversion failure is
        // therefore thrown outside the catch below and stops the method before any insert.
        List<DataCenterNodeEntity> entities = beans.stream()
                .map(DataCenterNodeBean::toEntity)
                .collect(Collectors.toList());

        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                // Every insert runs inside the same DML callback, one add per entity, in list
                // order.
                for (DataCenterNodeEntity entity : entities) {
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Batch add data center nodes error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 执行新增节点操作
     *
     * @param entity 要新增的节点实体
     */
    private void executeAdd(DataCenterNodeEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                dao.add(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Add data center node error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void update(DataCenterNodeBean bean) {
        // As in add, conversion happens outside the try. Only failures from the DAO update are
        // logged and wrapped.
        DataCenterNodeEntity entity = DataCenterNodeBean.toEntity(bean);
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                dao.update(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update data center node error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Caps how many ids go into one IN restriction, for both removeBatch and queryByIdsInBatch.
     * For example, 1,201 ids give three chunks: indices 0 to 500, 500 to 1000, and 1000 to 1201,
     * which hold 500, 500 and 201 ids.
     */
    private static final int MAX_IN_BATCH_SIZE = 500;

    @Override
    public void remove(String id) {
        // This goes through removeBatch, so an empty id is filtered out by normalizeIds and the
        // call does nothing.
        removeBatch(Collections.singleton(id));
    }

    @Override
    public void removeBatch(Set<String> ids) {
        LinkedHashSet<String> validIds = normalizeIds(ids);
        if (validIds.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                // The set is copied to a list so that subList can cut index ranges for each chunk.
                List<String> idList = new ArrayList<>(validIds);
                for (int start = 0; start < idList.size(); start += MAX_IN_BATCH_SIZE) {
                    QueryConditionImpl condition = new QueryConditionImpl();
                    // The last chunk is clamped to the list size, so it can be shorter than
                    // MAX_IN_BATCH_SIZE.
                    int end = Math.min(start + MAX_IN_BATCH_SIZE, idList.size());
                    condition.addRestriction(new InRestriction("id",
                            new LinkedHashSet<>(idList.subList(start, end))));
                    // Each chunk is removed with its own DAO call, but every chunk runs within the
                    // one DML callback.
                    dao.remove(condition);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove data center nodes error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DataCenterNodeBean> getByType(NodeType nodeType) {
        // The enum constant's name() is the stored value. A null nodeType throws a
        // NullPointerException here, before any query is made.
        return queryByField("nodeType", nodeType.name());
    }

    /**
     * Always returns a new, mutable set and never null. It keeps the iteration order of the input
     * set, drops empty ids, and lets duplicates collapse.
     */
    private LinkedHashSet<String> normalizeIds(Set<String> ids) {
        LinkedHashSet<String> validIds = new LinkedHashSet<>();
        if (ids == null || ids.isEmpty()) {
            return validIds;
        }
        for (String id : ids) {
            if (StringUtils.isNotEmpty(id)) {
                validIds.add(id);
            }
        }
        return validIds;
    }

    private List<DataCenterNodeBean> queryByIdsInBatch(LinkedHashSet<String> ids) {
        try {
            // Chunks are queried one after another in the same query callback. Their results are
            // appended in chunk order, so the combined list is not yet in request order.
            List<DataCenterNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                List<DataCenterNodeEntity> results = new ArrayList<>();
                List<String> idList = new ArrayList<>(ids);
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                for (int start = 0; start < idList.size(); start += MAX_IN_BATCH_SIZE) {
                    QueryConditionImpl condition = new QueryConditionImpl();
                    int end = Math.min(start + MAX_IN_BATCH_SIZE, idList.size());
                    condition.addRestriction(new InRestriction("id",
                            new LinkedHashSet<>(idList.subList(start, end))));
                    results.addAll(dao.find(condition));
                }
                return results;
            });
            return entities.stream()
                    .map(DataCenterNodeBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data center nodes by ids error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds an id-to-node map that skips null nodes, nodes with empty ids, and repeated ids,
     * keeping the first one seen. It then walks the requested ids in order and drops any id that
     * has no node. For example, ids [b, a, c] with nodes [a, b] give [b, a].
     */
    private List<DataCenterNodeBean> sortByIds(LinkedHashSet<String> ids, List<DataCenterNodeBean> nodes) {
        Map<String, DataCenterNodeBean> nodeMap = new LinkedHashMap<>();
        for (DataCenterNodeBean node : nodes) {
            if (node == null || StringUtils.isEmpty(node.getId()) || nodeMap.containsKey(node.getId())) {
                continue;
            }
            nodeMap.put(node.getId(), node);
        }
        List<DataCenterNodeBean> sortedNodes = new ArrayList<>();
        for (String id : ids) {
            if (nodeMap.containsKey(id)) {
                sortedNodes.add(nodeMap.get(id));
            }
        }
        return sortedNodes;
    }
}
