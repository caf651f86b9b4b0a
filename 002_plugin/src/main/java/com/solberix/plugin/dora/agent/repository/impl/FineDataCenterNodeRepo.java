/*
 * Reads and writes data center node records through the conversation database accessor, converting
 * DataCenterNodeEntity rows to and from DataCenterNodeBean objects. Each public method builds a
 * QueryConditionImpl inside a runQueryAction or runDMLAction callback, and any failure is logged
 * and rethrown as a RuntimeException wrapping the cause. Id-based reads and deletes first
 * normalize the id set, then split it into IN restrictions of at most MAX_IN_BATCH_SIZE ids. Reads
 * by id are then reordered to follow the caller's id order. Scope-filtered queries share
 * buildScopeRestriction and buildScopeOnlyRestriction, which treat a null scope as PUBLIC and
 * group rows with a null scope alongside PUBLIC ones.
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
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.RestrictionFactory;
import com.fr.stable.query.restriction.impl.AndRestriction;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.OrRestriction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Fine数据源节点数据仓库实现
 */
@AutoBind
public class FineDataCenterNodeRepo implements DataCenterNodeRepo {
    /**
     * Upper bound on ids placed in a single IN restriction. Larger id sets are cut into
     * consecutive slices of this size, so 1200 ids become three statements over 500, 500 and 200
     * ids.
     */
    private static final int MAX_IN_BATCH_SIZE = 500;

    @Override
    public List<DataCenterNodeBean> getAll() {
        try {
            List<DataCenterNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                // A condition with no restriction added, so find is asked for every node row
                // without filtering.
                QueryConditionImpl condition = new QueryConditionImpl();
                return dao.find(condition);
            });
            return entities.stream()
                    .map(DataCenterNodeBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data center nodes error", e);
            // Callers get an unchecked exception wrapping the original cause rather than an empty
            // list. The same log-and-wrap pattern is used by every database call in this class.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DataCenterNodeBean> getAllByScope(DoraResourceScope queryScope, String userId) {
        try {
            List<DataCenterNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                QueryConditionImpl condition = new QueryConditionImpl();
                // The scope filter is the only restriction here. A SELF query yields only the
                // given user's SELF nodes, and any other scope yields PUBLIC or unscoped nodes.
                // userId matters only in the SELF case.
                condition.addRestriction(buildScopeRestriction(queryScope, userId));
                return dao.find(condition);
            });
            return entities.stream()
                    .map(DataCenterNodeBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data center nodes by scope error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public DataCenterNodeBean getById(String id) {
        // Exact match on id through getEntity. Whatever findOne returned is passed straight to
        // fromEntity.
        return DataCenterNodeBean.fromEntity(getEntity(Collections.singletonList(new Pair<>("id", id))));
    }

    @Override
    public List<DataCenterNodeBean> getByIds(Set<String> ids) {
        // Null and empty ids are dropped here, so a set holding only such values returns an empty
        // list without touching the database.
        LinkedHashSet<String> validIds = normalizeIds(ids);
        if (validIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<DataCenterNodeBean> matchedNodes = queryByIdsInBatch(validIds);
        // Reorders the fetched nodes to the iteration order of the caller's set. Ids with no
        // matching row are simply absent, so the result can be shorter than the input.
        return sortByIds(validIds, matchedNodes);
    }

    @Override
    public DataCenterNodeBean getByUniqueKey(String sourceId, String entryId) {
        // Each pair becomes its own equality restriction on the same condition that getEntity
        // passes to findOne.
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("sourceId", sourceId));
        params.add(new Pair<>("entryId", entryId));
        return DataCenterNodeBean.fromEntity(getEntity(params));
    }

    @Override
    public List<DataCenterNodeBean> getByParentId(String parentId) {
        // Plain equality on parentId with no scope filter, so nodes of every scope and creator
        // under that parent are returned.
        return queryByField("parentId", parentId);
    }

    @Override
    public List<DataCenterNodeBean> getByParentIdAndScope(String parentId, DoraResourceScope queryScope, String userId) {
        try {
            List<DataCenterNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                QueryConditionImpl condition = new QueryConditionImpl();
                // The parent equality and the scope restriction are added to the same condition,
                // narrowing the children of parentId by scope.
                condition.addRestriction(new EqRestriction("parentId", parentId));
                condition.addRestriction(buildScopeRestriction(queryScope, userId));
                return dao.find(condition);
            });
            return entities.stream()
                    .map(DataCenterNodeBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data center nodes by parent and scope error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void add(DataCenterNodeBean dataCenterNodeBean) {
        DataCenterNodeEntity entity = DataCenterNodeBean.toEntity(dataCenterNodeBean);
        // Insert is delegated to executeAdd, which runs a single dao.add inside its own DML
        // action.
        executeAdd(entity);
    }

    @Override
    public void batchAdd(List<DataCenterNodeBean> dataCenterNodeBeans) {
        // A null or empty list returns before any entity conversion or database call.
        if (dataCenterNodeBeans == null || dataCenterNodeBeans.isEmpty()) {
            return;
        }
        
        List<DataCenterNodeEntity> entities = dataCenterNodeBeans.stream()
                .map(DataCenterNodeBean::toEntity)
                .collect(Collectors.toList());
        
        try {
            // All entities are added inside one runDMLAction callback, with one dao.add call per
            // bean in list order.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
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

    @Override
    public void update(DataCenterNodeBean dataCenterNodeBean) {
        // Conversion happens outside the try block, so an exception thrown by toEntity propagates
        // without the error log below.
        DataCenterNodeEntity entity = DataCenterNodeBean.toEntity(dataCenterNodeBean);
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

    @Override
    public void remove(String id) {
        // Single delete reuses the batch path. A null or empty id is filtered out by normalizeIds,
        // so no database call is made.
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
                // Copied to a list so subList can slice it by index. Each slice gets its own
                // condition and dao.remove call, all within one DML action.
                List<String> idList = new ArrayList<>(validIds);
                for (int start = 0; start < idList.size(); start += MAX_IN_BATCH_SIZE) {
                    QueryConditionImpl condition = new QueryConditionImpl();
                    // Math.min clamps the last slice. With 1200 ids the loop runs start = 0, 500
                    // and 1000, and the final end is 1200, not 1500.
                    int end = Math.min(start + MAX_IN_BATCH_SIZE, idList.size());
                    condition.addRestriction(new InRestriction("id", new LinkedHashSet<>(idList.subList(start, end))));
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
        // nodeType must be non-null because name() is called on it. Rows are matched against the
        // enum constant's name string.
        return queryByField("nodeType", nodeType.name());
    }

    @Override
    public List<DataCenterNodeBean> getByTypeAndScope(NodeType nodeType, DoraResourceScope queryScope, String userId) {
        try {
            List<DataCenterNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("nodeType", nodeType.name()));
                // Unlike the two-argument overload, a SELF scope here also requires creatorId to
                // equal userId.
                condition.addRestriction(buildScopeRestriction(queryScope, userId));
                return dao.find(condition);
            });
            return entities.stream()
                    .map(DataCenterNodeBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data center nodes by type and scope error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DataCenterNodeBean> getByTypeAndScope(NodeType nodeType, DoraResourceScope queryScope) {
        try {
            List<DataCenterNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("nodeType", nodeType.name()));
                // Scope only: a SELF query returns SELF nodes of every creator, because no
                // creatorId restriction is added.
                condition.addRestriction(buildScopeOnlyRestriction(queryScope));
                return dao.find(condition);
            });
            return entities.stream()
                    .map(DataCenterNodeBean::fromEntity)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data center nodes by type and scope error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared equality query behind getByParentId and getByType. It returns every matching node as
     * a bean, with no scope filter.
     */
    private List<DataCenterNodeBean> queryByField(String fieldName, String fieldValue) {
        try {
            List<DataCenterNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction(fieldName, fieldValue));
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

    /**
     * Single insert in its own DML action, used by add.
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

    /**
     * Returns a new insertion-ordered set, never null and never the caller's set. It keeps only
     * non-empty ids, in the caller's iteration order.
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

    /**
     * Runs every IN slice inside one runQueryAction callback and concatenates the results slice by
     * slice. Order within a slice is whatever find returns, which is why sortByIds runs
     * afterwards.
     */
    private List<DataCenterNodeBean> queryByIdsInBatch(LinkedHashSet<String> validIds) {
        try {
            List<DataCenterNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                List<DataCenterNodeEntity> result = new ArrayList<>();
                List<String> idList = new ArrayList<>(validIds);
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                for (int start = 0; start < idList.size(); start += MAX_IN_BATCH_SIZE) {
                    QueryConditionImpl condition = new QueryConditionImpl();
                    int end = Math.min(start + MAX_IN_BATCH_SIZE, idList.size());
                    condition.addRestriction(new InRestriction("id", new LinkedHashSet<>(idList.subList(start, end))));
                    result.addAll(dao.find(condition));
                }
                return result;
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
     * Indexes matches by id, keeping the first bean seen for each id and skipping null beans or
     * beans without an id. It then walks validIds to emit the beans in request order. For example,
     * validIds {b, a, c} with matches [a, b] gives [b, a], and c is omitted.
     */
    private List<DataCenterNodeBean> sortByIds(LinkedHashSet<String> validIds, List<DataCenterNodeBean> matchedNodes) {
        Map<String, DataCenterNodeBean> nodeMap = new LinkedHashMap<String, DataCenterNodeBean>();
        for (DataCenterNodeBean node : matchedNodes) {
            if (node == null || StringUtils.isEmpty(node.getId()) || nodeMap.containsKey(node.getId())) {
                continue;
            }
            nodeMap.put(node.getId(), node);
        }

        List<DataCenterNodeBean> nodes = new ArrayList<DataCenterNodeBean>();
        for (String id : validIds) {
            if (nodeMap.containsKey(id)) {
                nodes.add(nodeMap.get(id));
            }
        }
        return nodes;
    }

    private DataCenterNodeEntity getEntity(List<Pair<String, String>> params) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                DataCenterNodeDAO dao = context.getDAO(DataCenterNodeDAO.class);
                QueryConditionImpl condition = new QueryConditionImpl();
                // Each (field, value) pair adds one equality restriction to the same condition
                // before findOne. The single result is cast to DataCenterNodeEntity.
                params.forEach(pair -> condition.addRestriction(new EqRestriction(pair.getFirst(), pair.getSecond())));
                return (DataCenterNodeEntity) dao.findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get data center node error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A SELF scope narrows to rows with scope SELF created by the given user. Every other value,
     * including null and any non-SELF constant, falls through to the public filter.
     */
    private Restriction buildScopeRestriction(DoraResourceScope queryScope, String userId) {
        if (isSelfScope(queryScope)) {
            return new AndRestriction(Arrays.asList(
                    new EqRestriction("scope", DoraResourceScope.SELF.name()),
                    new EqRestriction("creatorId", userId)));
        }
        // PUBLIC is passed explicitly, so the public branch does not depend on which non-SELF
        // scope was requested.
        return buildScopeOnlyRestriction(DoraResourceScope.PUBLIC);
    }

    private Restriction buildScopeOnlyRestriction(DoraResourceScope queryScope) {
        if (isSelfScope(queryScope)) {
            return new EqRestriction("scope", DoraResourceScope.SELF.name());
        }
        // The second branch compares scope with null through RestrictionFactory.eq, placing rows
        // stored without a scope alongside PUBLIC ones.
        return new OrRestriction(Arrays.asList(
                new EqRestriction("scope", DoraResourceScope.PUBLIC.name()),
                RestrictionFactory.eq("scope", null)));
    }

    private boolean isSelfScope(DoraResourceScope queryScope) {
        // Identity comparison is valid for enum constants. A null scope normalizes to PUBLIC and
        // therefore never counts as SELF.
        return DoraResourceScope.SELF == normalizeScope(queryScope);
    }

    private DoraResourceScope normalizeScope(DoraResourceScope queryScope) {
        return queryScope == null ? DoraResourceScope.PUBLIC : queryScope;
    }

}
