/*
 * Manages a tree of data-center nodes stored in DataCenterNodeRepo, where each node points to its
 * parent by id and siblings are ordered by sortOrder. Directories are created, renamed, moved and
 * deleted here directly, while other node types are added and removed through a
 * DataCenterNodeOperator picked by node type. Deleting a directory walks its subtree, lets each
 * type's operator remove its nodes, then removes all tree records in one batch. New and moved
 * nodes go to the end of their parent's order, and moves check the new parent chain so a node
 * cannot end up under itself.
 */
package com.solberix.plugin.dora.agent.service.datacenter.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.repository.DataCenterNodeRepo;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterNodeOperator;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;
import com.solberix.plugin.dora.agent.service.datacenter.command.DeleteNodeCommand;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineDataCenterService implements DataCenterService {
    private final DataCenterNodeRepo nodeRepo;
    /**
     * One operator per NodeType; if two operators report the same type, the later one in the list
     * replaces the earlier.
     */
    private final Map<NodeType, DataCenterNodeOperator> strategyMap;

    /**
     * Collects every DataCenterNodeOperator bean from the context.
     */
    public FineDataCenterService() {
        this(ConversationContext.getBeans(DataCenterNodeOperator.class));
    }

    /**
     * The repository still comes from the context even when the operators are passed in.
     */
    public FineDataCenterService(List<DataCenterNodeOperator> strategies) {
        this.nodeRepo = ConversationContext.getBean(DataCenterNodeRepo.class);
        this.strategyMap = new HashMap<>();
        for (DataCenterNodeOperator strategy : strategies) {
            strategyMap.put(strategy.getNodeType(), strategy);
        }
    }

    @Override
    public List<DataCenterNodeBean> getAll(UserAuthority userAuthority) {
        return nodeRepo.getAll();
    }

    @Override
    public DataCenterNodeBean getById(String id) {
        return nodeRepo.getById(id);
    }

    @Override
    public List<DataCenterNodeBean> getChildren(String parentId, UserAuthority userAuthority) {
        List<DataCenterNodeBean> children = nodeRepo.getByParentId(parentId);
        // Ascending by sortOrder with null orders last: orders 2, null, 0 give 0, 2, null.
        return children.stream()
                .sorted(Comparator.comparing(DataCenterNodeBean::getSortOrder, Comparator.nullsLast(Integer::compareTo)))
                .collect(Collectors.toList());
    }

    @Override
    public void addNodes(AddNodesCommand command, UserAuthority userAuthority) {
        if (command == null || command.getNodeType() == null) {
            throw new IllegalArgumentException("Add nodes command and nodeType must not be null");
        }
        // getStrategy throws IllegalArgumentException when no operator is registered for the type.
        getStrategy(command.getNodeType()).addNodes(command, userAuthority);
    }

    @Override
    public DataCenterNodeBean addDirectory(String name, String parentId, UserAuthority userAuthority) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Directory name must not be blank");
        }
        // The trimmed name is stored and the new directory is placed after its siblings; creatorId
        // stays null when no authority is given.
        DataCenterNodeBean bean = DataCenterNodeBean.builder()
                .id(UUID.randomUUID().toString())
                .parentId(parentId).nodeName(name.trim())
                .nodeType(NodeType.DIRECTORY.name())
                .sortOrder(getNextSortOrder(parentId))
                .creatorId(userAuthority == null ? null : userAuthority.getUserId())
                .build();
        nodeRepo.add(bean);
        return bean;
    }

    @Override
    public void deleteNode(DeleteNodeCommand command, UserAuthority userAuthority) {
        if (command == null || command.getNodeType() == null) {
            throw new IllegalArgumentException("delete node command and nodeType must not be null");
        }
        if (command.getNodeType() == NodeType.DIRECTORY) {
            // The whole subtree is gathered before anything is removed, so the parent links are
            // still there while walking.
            List<DataCenterNodeBean> descendants = collectDescendantNodes(command.getId());
            Map<NodeType, List<DataCenterNodeBean>> types = divideSubNodes(descendants);
            // Directory nodes are not sent to any operator; they leave only through removeBatch
            // below.
            types.remove(NodeType.DIRECTORY);
            types.forEach((nodeType, subNodes) -> getStrategy(nodeType).removeNodes(subNodes, userAuthority));
            // Covers directory and non-directory descendants plus the directory itself, removed
            // only after every operator has run.
            Set<String> dcNodesToDelete = descendants.stream().map(DataCenterNodeBean::getId).collect(Collectors.toSet());
            dcNodesToDelete.add(command.getId());
            nodeRepo.removeBatch(dcNodesToDelete);
        } else {
            // The stored bean is fetched so the operator gets the whole node, not just the id from
            // the command.
            DataCenterNodeBean byId = nodeRepo.getById(command.getId());
            getStrategy(command.getNodeType()).removeNodes(Collections.singletonList(byId), userAuthority);
            nodeRepo.remove(command.getId());
        }
    }

    private List<DataCenterNodeBean> collectDescendantNodes(String parentId) {
        List<DataCenterNodeBean> descendants = new ArrayList<>();
        collectDescendantNodes(parentId, descendants);
        return descendants;
    }

    /**
     * Adds a whole level before descending, and recurses only into directory children, so children
     * of non-directory nodes are not visited.
     */
    private void collectDescendantNodes(String parentId, List<DataCenterNodeBean> descendants) {
        List<DataCenterNodeBean> children = nodeRepo.getByParentId(parentId);
        if (children == null || children.isEmpty()) {
            return;
        }
        descendants.addAll(children);
        for (DataCenterNodeBean child : children) {
            if (child == null || !NodeType.DIRECTORY.name().equals(child.getNodeType())) {
                continue;
            }
            collectDescendantNodes(child.getId(), descendants);
        }
    }

    private Map<NodeType, List<DataCenterNodeBean>> divideSubNodes(List<DataCenterNodeBean> byParentId) {
        Map<NodeType, List<DataCenterNodeBean>> divideByType = new HashMap<>();
        // NodeType.valueOf throws IllegalArgumentException if a stored type string is not a
        // constant name.
        byParentId.forEach(node -> divideByType.computeIfAbsent(NodeType.valueOf(node.getNodeType()), k -> new ArrayList<>()).add(node));
        return divideByType;
    }

    @Override
    public void renameNode(String id, String newName, UserAuthority userAuthority) {
        if (StringUtils.isEmpty(newName) || StringUtils.isEmpty(id)) {
            throw new IllegalArgumentException("node id and new name must not be blank");
        }
        DataCenterNodeBean bean = nodeRepo.getById(id);
        if (bean == null) {
            throw new IllegalArgumentException("tree node not found: " + id);
        }
        bean.setNodeName(newName.trim());
        nodeRepo.update(bean);
    }

    @Override
    public void moveNode(String id, String newParentId, UserAuthority userAuthority) {
        // Moving a node onto itself returns quietly, before the id is even checked.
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
        // Walks up from the new parent; reaching id means the target is inside the node's own
        // subtree. Moving A under its grandchild C visits C, then B, then A and throws. The
        // visited set ends the loop on a cyclic chain, and a missing ancestor ends the walk.
        Set<String> visited = new HashSet<>();
        String ancestorId = newParentId == null ? null : newParentId.trim();
        while (StringUtils.isNotEmpty(ancestorId) && visited.add(ancestorId)) {
            if (StringUtils.equals(ancestorId, id)) {
                throw new IllegalArgumentException("cannot move node under itself or its descendants: " + id);
            }
            DataCenterNodeBean ancestor = nodeRepo.getById(ancestorId);
            ancestorId = ancestor == null ? null : ancestor.getParentId();
        }
        bean.setParentId(newParentId == null ? null : newParentId.trim());
        // The node goes after its new siblings: siblings with orders 0 to 3 give 4.
        int nextSortOrder = getNextSortOrder(newParentId);
        bean.setSortOrder(nextSortOrder);
        nodeRepo.update(bean);
    }

    @Override
    public List<DataCenterNodeBean> getByType(NodeType nodeType, UserAuthority userAuthority) {
        // For non-directory types the list also gets every ancestor directory of the matches, each
        // once, added after the typed nodes in map order.
        List<DataCenterNodeBean> byType = nodeRepo.getByType(nodeType);
        if (nodeType != NodeType.DIRECTORY) {
            Map<String, DataCenterNodeBean> directories = new HashMap<>();
            byType.forEach(node -> getByParentId(node.getParentId(), directories));
            byType.addAll(directories.values());
        }
        return byType;
    }

    /**
     * 递归查找所有的目录
     */
    private void getByParentId(String parentId, Map<String, DataCenterNodeBean> directories) {
        // The containsKey check also means a directory shared by several nodes is fetched only
        // once; a missing parent ends that chain.
        if (StringUtils.isNotEmpty(parentId) && !directories.containsKey(parentId)) {
            // 这里避免环形依赖的问题
            DataCenterNodeBean byId = nodeRepo.getById(parentId);
            if (byId == null) {
                return;
            }
            directories.put(parentId, byId);
            if (StringUtils.isNotEmpty(byId.getParentId())) {
                getByParentId(byId.getParentId(), directories);
            }
        }
    }

    /**
     * Unknown types fail with IllegalArgumentException instead of returning null.
     */
    private DataCenterNodeOperator getStrategy(NodeType type) {
        DataCenterNodeOperator strategy = strategyMap.get(type);
        if (strategy == null) {
            throw new IllegalArgumentException("Unsupported node type: " + type);
        }
        return strategy;
    }

    /**
     * One above the highest non-null sibling order: orders 0, 3 and null give 4, and no siblings
     * or only null orders give 0.
     */
    private int getNextSortOrder(String parentId) {
        return nodeRepo.getByParentId(parentId).stream()
                .map(DataCenterNodeBean::getSortOrder)
                .filter(Objects::nonNull)
                .max(Integer::compareTo)
                .orElse(-1) + 1;
    }
}
