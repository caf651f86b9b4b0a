/*
 * Manages dashboard nodes, which need both a sourceId and an entryId. Adding runs under a named
 * lock: it checks that the learning service is ready, then runs the base flow. The added entries
 * are then saved as preload records if absent and queued for index learning. Removal gathers the
 * nodes' entryIds and, under the same lock, cancels their queued learning, deletes the preload
 * records and erases their index data.
 */
package com.solberix.plugin.dora.agent.service.datacenter.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.dto.preload.PreloadDashboardNodeDTO;
import com.solberix.plugin.chat.dashboard.repository.DashboardPreloadNodeRepo;
import com.solberix.plugin.chat.dashboard.service.DashboardLearningService;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.DashboardIndexLearnQueueService;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;
import com.solberix.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class DashboardNodeOperator extends AbstractNodeOperator {
    /**
     * Both addNodes and beforeDcNodesRemove lock on this same name, so adding and removing
     * dashboard nodes are serialized against each other.
     */
    private static final String SAVE_DASHBOARD_PRELOAD_CONFIG_LOCK = "save_dashboard_preload_config_lock";
    private final DashboardPreloadNodeRepo dashboardPreloadNodeRepo =
            ConversationContext.getBean(DashboardPreloadNodeRepo.class);
    private final DashboardLearningService dashboardLearningService =
            ConversationContext.getBean(DashboardLearningService.class);
    private final DashboardIndexLearnQueueService dashboardIndexLearnQueueService =
            ConversationContext.getBean(DashboardIndexLearnQueueService.class);

    @Override
    public NodeType getNodeType() {
        return NodeType.DASHBOARD;
    }

    @Override
    public void addNodes(AddNodesCommand cmd, UserAuthority user) {
        // 加锁后执行主流程
        LockUtil.lock(SAVE_DASHBOARD_PRELOAD_CONFIG_LOCK);
        try {
            // If checkReady throws, no node is added and the finally block still releases the
            // lock.
            dashboardLearningService.checkReady();
            // The base flow ends by calling afterDcNodesAdd, so saving preload records and
            // queueing also happen while the lock is held.
            super.addNodes(cmd, user);
        } finally {
            LockUtil.unlock(SAVE_DASHBOARD_PRELOAD_CONFIG_LOCK);
        }
    }


    @Override
    public void afterDcNodesAdd(List<DataCenterNodeBean> nodeBeanList, UserAuthority user) {
        if (CollectionUtils.isEmpty(nodeBeanList)) {
            return;
        }

        // Nodes built here always carry an entryId because shouldSkip rejects items without one.
        // The filter also covers callers that pass other lists to this public method.
        List<PreloadDashboardNodeDTO> preloadNodes = nodeBeanList.stream()
                .filter(node -> node != null && node.getEntryId() != null)
                .map(this::toDashboardPreloadNode)
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(preloadNodes)) {
            return;
        }

        // Preload records are saved first, and their ids are queued afterwards.
        dashboardPreloadNodeRepo.saveIfAbsent(
                preloadNodes.stream()
                        .map(PreloadDashboardNodeDTO::toBean)
                        .collect(Collectors.toList()));
        // Dedupe keys combine sourceId and entryId, so two items with different sources but the
        // same entryId are both added. distinct keeps that entryId from being queued twice.
        dashboardIndexLearnQueueService.enqueue(preloadNodes.stream()
                .map(PreloadDashboardNodeDTO::getId)
                .distinct()
                .collect(Collectors.toList()));
    }

    @Override
    public void beforeDcNodesRemove(List<DataCenterNodeBean> nodes, UserAuthority user) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }

        // This list may contain repeated entryIds; it is turned into a set only for the
        // preload-record removal.
        List<String> entryIds = nodes.stream()
                .filter(node -> node != null && node.getEntryId() != null)
                .map(DataCenterNodeBean::getEntryId)
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(entryIds)) {
            return;
        }

        // The lock is taken only when there is at least one entryId to clean up.
        LockUtil.lock(SAVE_DASHBOARD_PRELOAD_CONFIG_LOCK);
        try {
            // Runs in order: cancel queued learning, remove preload records, erase index data. If
            // a step throws, the later steps are skipped, and the lock is still released.
            dashboardIndexLearnQueueService.cancel(entryIds);
            dashboardPreloadNodeRepo.remove(new HashSet<>(entryIds));
            // 同步删除索引数据
            dashboardLearningService.erase(entryIds);
        } finally {
            LockUtil.unlock(SAVE_DASHBOARD_PRELOAD_CONFIG_LOCK);
        }
    }

    @Override
    public DataCenterNodeBean buildDCNode(AddNodeItem addNodeItem, UserAuthority user, String parentId, int sortOrder) {
        // Unlike the file-based operators, this copies the item's entryId, which the preload and
        // index steps rely on.
        return DataCenterNodeBean.builder()
                .id(UUID.randomUUID().toString())
                .sourceId(addNodeItem.getSourceId())
                .parentId(parentId)
                .nodeType(NodeType.DASHBOARD.name())
                .entryId(addNodeItem.getEntryId())
                .sortOrder(sortOrder)
                .nodeName(addNodeItem.getNodeName())
                .creatorId(user == null ? null : user.getUserId())
                .build();
    }

    @Override
    public boolean shouldSkip(AddNodeItem item) {
        return item == null || item.getSourceId() == null || item.getEntryId() == null;
    }

    /**
     * The preload record's id is the dashboard entryId, and its creator is the node's creatorId,
     * which is null when no user was given.
     */
    private PreloadDashboardNodeDTO toDashboardPreloadNode(DataCenterNodeBean node) {
        PreloadDashboardNodeDTO preloadNode = new PreloadDashboardNodeDTO();
        preloadNode.setId(node.getEntryId());
        preloadNode.setType(NodeType.DASHBOARD.name());
        preloadNode.setCreator(node.getCreatorId());
        return preloadNode;
    }
}
