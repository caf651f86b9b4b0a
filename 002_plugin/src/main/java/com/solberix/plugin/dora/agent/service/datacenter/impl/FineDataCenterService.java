/*
 * Keeps a tree of data-center nodes, made of directories and typed nodes, where each node belongs
 * to a PUBLIC or SELF scope. Read calls first check whether the caller may read the scope. They
 * then query DataCenterNodeRepo and rewrite each node's scope string to its enum name. Create,
 * rename, move and delete calls check scope and creator permissions, and they check that a parent
 * exists and has the same scope. Work specific to a node type is handed to the
 * DataCenterNodeOperator registered for that NodeType. On removal the order is: the operator's
 * removeNodes, then removal of the tree rows, then afterDcNodesRemove. Permissions come from the
 * caller's "data" scope entries in DoraAuthQueryService, and admins skip every check.
 */
package com.solberix.plugin.dora.agent.service.datacenter.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.repository.DataCenterNodeRepo;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterNodeOperator;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;
import com.solberix.plugin.dora.agent.service.datacenter.command.DeleteNodeCommand;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.auth.service.DoraAuthQueryService;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * 数据中心服务实现
 */
@AutoBind
public class FineDataCenterService implements DataCenterService {
    /**
     * Resource type passed to listScopeEntriesForUser, so only scope entries for data resources
     * decide permissions here.
     */
    private static final String DATA_RESOURCE_TYPE = "data";
    private final DataCenterNodeRepo nodeRepo;
    private final DoraAuthQueryService authQueryService;
    /**
     * One operator per NodeType, filled once in the constructor. If two operators report the same
     * type, the later one in the list replaces the earlier one.
     */
    private final Map<NodeType, DataCenterNodeOperator> strategyMap;

    /**
     * Uses every DataCenterNodeOperator bean that ConversationContext provides.
     */
    public FineDataCenterService() {
        this(ConversationContext.getBeans(DataCenterNodeOperator.class));
    }

    /**
     * Only the operators can be passed in. The repository and the auth query service are always
     * taken from ConversationContext.
     */
    public FineDataCenterService(List<DataCenterNodeOperator> strategies) {
        nodeRepo = ConversationContext.getBean(DataCenterNodeRepo.class);
        authQueryService = ConversationContext.getBean(DoraAuthQueryService.class);
        strategyMap = new HashMap<>();
        for (DataCenterNodeOperator strategy : strategies) {
            strategyMap.put(strategy.getNodeType(), strategy);
        }
    }

    /**
     * A null scope is read as PUBLIC. A caller who may not read that scope gets an empty list
     * instead of an exception. The repository filters the nodes by scope and by the caller's user
     * id.
     */
    @Override
    public List<DataCenterNodeBean> getAll(UserAuthority userAuthority, DoraResourceScope scope) {
        DoraResourceScope normalizedScope = scope == null ? DoraResourceScope.PUBLIC : scope;
        if (!canReadDataScope(userAuthority, normalizedScope)) {
            return Collections.emptyList();
        }
        return nodeRepo.getAllByScope(normalizedScope, resolveUserId(userAuthority)).stream()
                .map(this::normalizeNodeScope)
                .collect(Collectors.toList());
    }

    /**
     * These three lookups go straight to the repository, with no scope normalization and no
     * permission check in this class.
     */
    @Override
    public DataCenterNodeBean getById(String id) {
        return nodeRepo.getById(id);
    }

    @Override
    public List<DataCenterNodeBean> getByIds(Set<String> ids) {
        return nodeRepo.getByIds(ids);
    }

    @Override
    public DataCenterNodeBean getByUniqueKey(String sourceId, String entryId) {
        return nodeRepo.getByUniqueKey(sourceId, entryId);
    }

    /**
     * Children are sorted by ascending sortOrder, and nodes with a null order go last; for
     * example, the orders 2, null, 0 come out as 0, 2, null.
     */
    @Override
    public List<DataCenterNodeBean> getChildren(String parentId, UserAuthority userAuthority, DoraResourceScope scope) {
        DoraResourceScope normalizedScope = scope == null ? DoraResourceScope.PUBLIC : scope;
        if (!canReadDataScope(userAuthority, normalizedScope)) {
            return Collections.emptyList();
        }
        return nodeRepo.getByParentIdAndScope(parentId, normalizedScope, resolveUserId(userAuthority))
                .stream()
                .map(this::normalizeNodeScope)
                .sorted(Comparator.comparing(DataCenterNodeBean::getSortOrder, Comparator.nullsLast(Integer::compareTo)))
                .collect(Collectors.toList());
    }

    /**
     * The scope is normalized, checked and then written back into the command, so the operator
     * always receives a non-null scope.
     */
    @Override
    public void addNodes(AddNodesCommand command, UserAuthority userAuthority) {
        if (command == null || command.getNodeType() == null) {
            throw new IllegalArgumentException("Add nodes command and nodeType must not be null");
        }
        DoraResourceScope normalizedScope = command.getScope() == null ? DoraResourceScope.PUBLIC : command.getScope();
        requireDataScopeCreatePermission(userAuthority, normalizedScope);
        // A non-blank parent must exist, must be modifiable by the caller and must have the same
        // scope as the new nodes.
        validateParentScope(command.getParentId(), normalizedScope, userAuthority);
        command.setScope(normalizedScope);
        getStrategy(command.getNodeType()).addNodes(command, userAuthority);
    }

    /**
     * Convenience overload that always creates the directory in PUBLIC scope.
     */
    public DataCenterNodeBean addDirectory(String name, String parentId, UserAuthority userAuthority) {
        return addDirectory(name, parentId, DoraResourceScope.PUBLIC, userAuthority);
    }

    /**
     * Directories are stored only as tree rows and no operator is involved. The id is a random
     * UUID, the name is trimmed, and the sort order goes one past the largest sibling order.
     */
    @Override
    public DataCenterNodeBean addDirectory(String name, String parentId, DoraResourceScope scope, UserAuthority userAuthority) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Directory name must not be blank");
        }
        DoraResourceScope normalizedScope = scope == null ? DoraResourceScope.PUBLIC : scope;
        requireDataScopeCreatePermission(userAuthority, normalizedScope);
        validateParentScope(parentId, normalizedScope, userAuthority);
        DataCenterNodeBean bean = DataCenterNodeBean.builder()
                .id(UUID.randomUUID().toString())
                .parentId(parentId)
                .nodeName(name.trim())
                .nodeType(NodeType.DIRECTORY.name())
                .sortOrder(getNextSortOrder(parentId))
                .creatorId(userAuthority == null ? null : userAuthority.getUserId())
                .scope(normalizedScope.name())
                .build();
        nodeRepo.add(bean);
        return normalizeNodeScope(bean);
    }

    /**
     * The branch taken depends on the node type given in the command, not on the type stored on
     * the node.
     */
    @Override
    public void deleteNode(DeleteNodeCommand command, UserAuthority userAuthority) {
        if (command == null || command.getNodeType() == null) {
            throw new IllegalArgumentException("delete node command and nodeType must not be null");
        }
        DataCenterNodeBean currentNode = nodeRepo.getById(command.getId());
        if (currentNode == null) {
            throw new IllegalArgumentException("tree node not found: " + command.getId());
        }
        // Checks permission on the node being deleted only. Descendants are gathered under its
        // scope and, for SELF, the node's creator id.
        requireDataNodeModificationPermission(currentNode, userAuthority);
        //目录的话按树内容移除
        if (command.getNodeType() == NodeType.DIRECTORY) {
            // Gathers every node below a directory, so each operator can clean up its own nodes
            // before the tree rows go away.
            List<DataCenterNodeBean> descendants = collectDescendantNodes(currentNode, userAuthority);
            //按节点类型拆分子孙节点
            Map<NodeType, List<DataCenterNodeBean>> types = divideSubNodes(descendants);
            // 目录节点树枝不用手动delete
            types.remove(NodeType.DIRECTORY);
            // Each operator removes its type's data first, while the tree rows still exist.
            types.forEach((nodeType, nodes) -> {
                //删除各自节点树
                getStrategy(nodeType).removeNodes(nodes, userAuthority);
            });
            //最后remove dc树节点
            Set<String> dcNodesToDelete = descendants.stream().map(DataCenterNodeBean::getId).collect(Collectors.toSet());
            // The directory itself is removed in the same batch as its descendants.
            dcNodesToDelete.add(command.getId());
            nodeRepo.removeBatch(dcNodesToDelete);
            // The cleanup hooks run only after the tree rows have been removed. A failure before
            // this point leaves the rows in place.
            types.forEach((nodeType, nodes) -> {
                //节点树数据清理
                getStrategy(nodeType).afterDcNodesRemove(nodes, userAuthority);
            });
        } else {
            // A single non-directory node goes through the same three steps: operator removal,
            // then the repository row, then the cleanup hook.
            DataCenterNodeOperator strategy = getStrategy(command.getNodeType());
            List<DataCenterNodeBean> removed = Collections.singletonList(currentNode);
            strategy.removeNodes(removed, userAuthority);
            nodeRepo.remove(command.getId());
            strategy.afterDcNodesRemove(removed, userAuthority);
        }
    }

    private List<DataCenterNodeBean> collectDescendantNodes(DataCenterNodeBean rootNode, UserAuthority userAuthority) {
        List<DataCenterNodeBean> descendants = new ArrayList<>();
        // The root node's stored scope string decides which children the walk can see.
        DoraResourceScope scope = rootNode == null ? DoraResourceScope.PUBLIC : DoraResourceScope.parser(rootNode.getScope());
        // For a SELF scope, the walk is limited to nodes of the root node's creator. For PUBLIC,
        // no creator filter is applied.
        String creatorId = DoraResourceScope.SELF == scope ? rootNode.getCreatorId() : null;
        collectDescendantNodes(rootNode.getId(), scope, creatorId, descendants);
        return descendants;
    }

    /**
     * Appends all children of one level before going down into each directory child, and only
     * directories are followed. For A with children B (a directory) and C, where B holds D, the
     * list is B, C, D.
     */
    private void collectDescendantNodes(String parentId, DoraResourceScope scope, String creatorId, List<DataCenterNodeBean> descendants) {
        List<DataCenterNodeBean> children = nodeRepo.getByParentIdAndScope(parentId, scope, creatorId);
        if (children == null || children.isEmpty()) {
            return;
        }
        descendants.addAll(children);
        for (DataCenterNodeBean child : children) {
            if (child != null && NodeType.DIRECTORY.name().equals(child.getNodeType())) {
                collectDescendantNodes(child.getId(), scope, creatorId, descendants);
            }
        }
    }

    private Map<NodeType, List<DataCenterNodeBean>> divideSubNodes(List<DataCenterNodeBean> byParentId) {
        Map<NodeType, List<DataCenterNodeBean>> divideByType = new HashMap<>();
        // Groups nodes by their stored type string, converted with NodeType.valueOf. A string that
        // is not a constant name makes valueOf throw IllegalArgumentException.
        byParentId.forEach(node -> divideByType.computeIfAbsent(NodeType.valueOf(node.getNodeType()), k -> new ArrayList<>()).add(node));
        return divideByType;
    }

    @Override
    public void renameNode(String id, String newName, UserAuthority userAuthority) {
        if (StringUtils.isBlank(newName) || StringUtils.isEmpty(id)) {
            throw new IllegalArgumentException("node id and new name must not be blank");
        }
        DataCenterNodeBean bean = nodeRepo.getById(id);
        if (bean == null) {
            throw new IllegalArgumentException("tree node not found: " + id);
        }
        requireDataNodeModificationPermission(bean, userAuthority);
        // Kept so the stored name can be restored if the operator's update hook fails.
        String originalName = bean.getNodeName();
        // The new name is trimmed before saving. The blank check above rejects whitespace-only
        // names.
        bean.setNodeName(newName.trim());
        nodeRepo.update(bean);
        // Directories have no operator, so saving the new name finishes the rename.
        NodeType nodeType = NodeType.valueOf(bean.getNodeType());
        if (nodeType == NodeType.DIRECTORY) {
            return;
        }
        // If the hook throws, the old name is saved back and the original exception is rethrown.
        // Any failure of that restore is attached to it as a suppressed exception.
        try {
            getStrategy(nodeType).afterDcNodesUpdate(Collections.singletonList(bean), userAuthority);
        } catch (RuntimeException e) {
            bean.setNodeName(originalName);
            try {
                nodeRepo.update(bean);
            } catch (RuntimeException rollbackException) {
                e.addSuppressed(rollbackException);
            }
            throw e;
        }
    }

    /**
     * Moving a node onto its own id returns at once, before any lookup or permission check.
     */
    @Override
    public void moveNode(String id, String newParentId, UserAuthority userAuthority) {
        if (StringUtils.equals(newParentId, id)) {
            return;
        }
        if (StringUtils.isEmpty(id)) {
            throw new IllegalArgumentException("node id must not be blank");
        }
        DataCenterNodeBean bean = nodeRepo.getById(id);
        if (bean == null) {
            throw new IllegalArgumentException("tree node not found: " + id);
        }
        requireDataNodeModificationPermission(bean, userAuthority);
        // A blank new parent moves the node to the root, and the parent checks below are skipped.
        if (StringUtils.isNotBlank(newParentId)) {
            DataCenterNodeBean targetParent = nodeRepo.getById(newParentId.trim());
            if (targetParent == null) {
                throw new IllegalArgumentException("target parent node not found: " + newParentId);
            }
            requireDataNodeModificationPermission(targetParent, userAuthority);
            if (!StringUtils.equals(resolveScope(bean), resolveScope(targetParent))) {
                throw new IllegalArgumentException("Cross-scope move is not allowed");
            }
            // The target must not be the node itself or one of its descendants.
            DataCenterNodeBean ancestor = targetParent;
            // Walks up from the target through its parents. Meeting the moved id means the target
            // lies inside the moved subtree: moving A under C, where C's parent is B and B's
            // parent is A, is rejected. The visited list ends the walk if the stored parents form
            // a loop.
            List<String> visited = new ArrayList<>();
            while (ancestor != null && !visited.contains(ancestor.getId())) {
                if (StringUtils.equals(ancestor.getId(), id)) {
                    throw new IllegalArgumentException("Cannot move a node under itself or its descendants");
                }
                visited.add(ancestor.getId());
                ancestor = StringUtils.isEmpty(ancestor.getParentId()) ? null : nodeRepo.getById(ancestor.getParentId());
            }
        }
        bean.setParentId(newParentId == null ? null : newParentId.trim());
        // The node is placed after the existing children of the new parent. If it already sits
        // under that parent, its own order is among the orders counted.
        int nextSortOrder = getNextSortOrder(newParentId);
        bean.setSortOrder(nextSortOrder);
        nodeRepo.update(bean);
    }

    /**
     * A null scope is read as PUBLIC. A caller who may not read it gets an empty list.
     */
    @Override
    public List<DataCenterNodeBean> getByType(NodeType nodeType, UserAuthority userAuthority, DoraResourceScope scope) {
        DoraResourceScope normalizedScope = scope == null ? DoraResourceScope.PUBLIC : scope;
        if (!canReadDataScope(userAuthority, normalizedScope)) {
            return Collections.emptyList();
        }
        List<DataCenterNodeBean> byType = nodeRepo.getByTypeAndScope(nodeType, normalizedScope, resolveUserId(userAuthority))
                .stream()
                .map(this::normalizeNodeScope)
                .collect(Collectors.toList());
        // For every type except DIRECTORY, the ancestor directories of each node in the same scope
        // are added, so the caller can rebuild the path from the root. Those directories come
        // after the typed nodes, in no fixed order.
        if (nodeType != NodeType.DIRECTORY) {
            Map<String, DataCenterNodeBean> directories = new HashMap<>();
            byType.forEach(node -> this.getByParentId(node.getParentId(), directories, normalizedScope, resolveUserId(userAuthority)));
            byType.addAll(directories.values());
        }
        return byType;
    }

    /**
     * Climbs from parentId toward the root and stores each ancestor under its id. The walk stops
     * at an id already in the map, at a missing node or at a node from another scope. The map also
     * keeps shared ancestors from being fetched twice.
     */
    private void getByParentId(String parentId, Map<String, DataCenterNodeBean> directories, DoraResourceScope scope, String creatorId) {
        if (StringUtils.isNotEmpty(parentId) && !directories.containsKey(parentId)) {
            DataCenterNodeBean byId = nodeRepo.getById(parentId);
            if (byId == null) {
                return;
            }
            if (!StringUtils.equals(resolveScope(byId), scope.name())) {
                return;
            }
            directories.put(parentId, byId);
            if (StringUtils.isNotEmpty(byId.getParentId())) {
                this.getByParentId(byId.getParentId(), directories, scope, creatorId);
            }
        }
    }

    /**
     * A type with no registered operator causes IllegalArgumentException.
     */
    private DataCenterNodeOperator getStrategy(NodeType type) {
        DataCenterNodeOperator strategy = strategyMap.get(type);
        if (strategy == null) {
            throw new IllegalArgumentException("Unsupported node type: " + type);
        }
        return strategy;
    }

    /**
     * Returns one more than the largest non-null sort order among the parent's children. With no
     * children, or only null orders, it returns -1 + 1 = 0; with the orders 0, 3 and null it
     * returns 4.
     */
    private int getNextSortOrder(String parentId) {
        return nodeRepo.getByParentId(parentId)
                .stream()
                .map(DataCenterNodeBean::getSortOrder)
                .filter(Objects::nonNull)
                .max(Integer::compareTo)
                .orElse(-1) + 1;
    }

    /**
     * A null node is treated as PUBLIC. Otherwise the stored scope string is parsed.
     */
    private DoraResourceScope resolveNodeScope(DataCenterNodeBean node) {
        return node == null ? DoraResourceScope.PUBLIC : DoraResourceScope.parser(node.getScope());
    }

    private String resolveScope(DataCenterNodeBean node) {
        return resolveNodeScope(node).name();
    }

    /**
     * Changes the given node in place and returns the same instance.
     */
    private DataCenterNodeBean normalizeNodeScope(DataCenterNodeBean node) {
        if (node == null) {
            return null;
        }
        node.setScope(resolveScope(node));
        return node;
    }

    /**
     * Admins may read everything. PUBLIC can be read with either SELF or PUBLIC permission, and
     * SELF needs SELF permission.
     */
    private boolean canReadDataScope(UserAuthority userAuthority, DoraResourceScope scope) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return true;
        }
        boolean hasSelfPermission = hasDataScopePermission(userAuthority, DoraResourceScope.SELF);
        boolean hasPublicPermission = hasDataScopePermission(userAuthority, DoraResourceScope.PUBLIC);
        if (scope == DoraResourceScope.PUBLIC) {
            return hasSelfPermission || hasPublicPermission;
        }
        return hasSelfPermission;
    }

    /**
     * Creating needs permission for exactly the scope requested.
     */
    private void requireDataScopeCreatePermission(UserAuthority userAuthority, DoraResourceScope scope) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return;
        }
        if (!hasDataScopePermission(userAuthority, scope)) {
            throw new SecurityException("No permission to create data in scope: " + scope.name());
        }
    }

    /**
     * A PUBLIC node needs PUBLIC permission. Any other node needs SELF permission, and the
     * caller's user id must also equal the node's creator id.
     */
    private void requireDataNodeModificationPermission(DataCenterNodeBean node, UserAuthority userAuthority) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return;
        }
        DoraResourceScope scope = resolveNodeScope(node);
        if (scope == DoraResourceScope.PUBLIC) {
            if (!hasDataScopePermission(userAuthority, DoraResourceScope.PUBLIC)) {
                throw new SecurityException("No permission to modify public data");
            }
            return;
        }
        if (!hasDataScopePermission(userAuthority, DoraResourceScope.SELF)) {
            throw new SecurityException("No permission to modify my data");
        }
        String currentUserId = resolveUserId(userAuthority);
        if (!StringUtils.equals(currentUserId, node.getCreatorId())) {
            throw new SecurityException("No permission to modify others' private data");
        }
    }

    /**
     * A blank parent means the root, so there is nothing to check.
     */
    private void validateParentScope(String parentId, DoraResourceScope scope, UserAuthority userAuthority) {
        if (StringUtils.isBlank(parentId)) {
            return;
        }
        DataCenterNodeBean parent = nodeRepo.getById(parentId);
        if (parent == null) {
            throw new IllegalArgumentException("Parent node not found: " + parentId);
        }
        requireDataNodeModificationPermission(parent, userAuthority);
        if (!StringUtils.equals(resolveScope(parent), scope.name())) {
            throw new IllegalArgumentException("Parent scope does not match current scope");
        }
    }

    /**
     * The first entry whose scope matches decides the answer: ALLOW gives true and any other
     * effect gives false. With no matching entry, SELF is granted and PUBLIC is refused. For
     * example, a single SELF DENY entry refuses both scopes.
     */
    private boolean hasDataScopePermission(UserAuthority userAuthority, DoraResourceScope scope) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return true;
        }
        String userId = resolveUserId(userAuthority);
        List<DoraPrincipalScopeEntryEntity> entries = authQueryService.listScopeEntriesForUser(userId, DATA_RESOURCE_TYPE);
        for (DoraPrincipalScopeEntryEntity entry : entries) {
            if (entry != null && entry.getScope() == scope) {
                return entry.getEffect() == DoraAuthEffect.ALLOW;
            }
        }
        return scope == DoraResourceScope.SELF;
    }

    /**
     * A null authority gives a null user id.
     */
    private String resolveUserId(UserAuthority userAuthority) {
        return userAuthority == null ? null : userAuthority.getUserId();
    }
}
