/*
 * Handles dashboard nodes and links them to the dashboard preload and learning pipeline. An add
 * holds a named lock, calls checkReady, and then runs the base add flow, so the post-add hook also
 * runs under the lock. After the nodes are saved, each node's entry id is saved as a preload
 * record and queued for index learning. Removal takes the same lock, cancels queued learning,
 * deletes the preload records and erases learned data for those entry ids. Items need both a
 * source id and an entry id.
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
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class DashboardNodeOperator extends AbstractNodeOperator {
    /**
     * One lock name is shared by the add path and the remove path, so the two are serialized
     * against each other.
     */
    private static final String SAVE_DASHBOARD_PRELOAD_CONFIG_LOCK = "save_dashboard_preload_config_lock";
    private final DashboardPreloadNodeRepo dashboardPreloadNodeRepo;
    private final DashboardLearningService dashboardLearningService;
    private final DashboardIndexLearnQueueService dashboardIndexLearnQueueService;

    public DashboardNodeOperator() {
        this.dashboardPreloadNodeRepo = ConversationContext.getBean(DashboardPreloadNodeRepo.class);
        this.dashboardLearningService = ConversationContext.getBean(DashboardLearningService.class);
        this.dashboardIndexLearnQueueService = ConversationContext.getBean(DashboardIndexLearnQueueService.class);
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.DASHBOARD;
    }

    @Override
    public void addNodes(AddNodesCommand command, UserAuthority userAuthority) {
        // The lock is held across checkReady and the whole base flow, including the hook and any
        // rollback; finally releases it even when a step throws.
        LockUtil.lock(SAVE_DASHBOARD_PRELOAD_CONFIG_LOCK);
        try {
            // If this throws, nothing has been saved yet, and the lock is still released.
            dashboardLearningService.checkReady();
            super.addNodes(command, userAuthority);
        } finally {
            LockUtil.unlock(SAVE_DASHBOARD_PRELOAD_CONFIG_LOCK);
        }
    }

    @Override
    public void afterDcNodesAdd(List<DataCenterNodeBean> beans, UserAuthority userAuthority) {
        if (CollectionUtils.isEmpty(beans)) {
            return;
        }
        // The node's entry id becomes the preload record id. Nodes with no entry id are dropped,
        // although shouldSkip already rejects such items on add.
        List<PreloadDashboardNodeDTO> preloadDashboardNodeDTOS = beans.stream()
                .filter(e -> e != null && e.getEntryId() != null)
                .map(this::toDashboardPreloadNode)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(preloadDashboardNodeDTOS)) {
            return;
        }
        // If this or the enqueue throws, the base class deletes the new node rows, but preload
        // rows already written here are not removed by that rollback.
        dashboardPreloadNodeRepo.saveIfAbsent(
                preloadDashboardNodeDTOS.stream()
                        .map(PreloadDashboardNodeDTO::toBean)
                        .collect(Collectors.toList())
        );
        // distinct collapses nodes that share an entry id. Example: entry ids e1, e1 and e2
        // enqueue [e1, e2].
        dashboardIndexLearnQueueService.enqueue(preloadDashboardNodeDTOS.stream()
                .map(PreloadDashboardNodeDTO::getId)
                .distinct()
                .collect(Collectors.toList()));
    }

    @Override
    public void beforeDcNodesRemove(List<DataCenterNodeBean> nodes, UserAuthority userAuthority) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        // The list may hold duplicates; the repository remove below gets a HashSet, while cancel
        // and erase get the list as is.
        List<String> entryIds = nodes.stream()
                .filter(e -> e != null && e.getEntryId() != null)
                .map(DataCenterNodeBean::getEntryId)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entryIds)) {
            return;
        }
        // The lock is taken only when there are entry ids to clean up.
        LockUtil.lock(SAVE_DASHBOARD_PRELOAD_CONFIG_LOCK);
        try {
            // The three steps run in this order under the lock; if one throws, the later ones are
            // skipped and the lock is still released.
            dashboardIndexLearnQueueService.cancel(entryIds);
            dashboardPreloadNodeRepo.remove(new HashSet<>(entryIds));
            dashboardLearningService.erase(entryIds);
        } finally {
            LockUtil.unlock(SAVE_DASHBOARD_PRELOAD_CONFIG_LOCK);
        }
    }

    @Override
    public DataCenterNodeBean buildDCNode(AddNodeItem item, UserAuthority userAuthority, String resolvedParentId,
                                          int sortOrder, DoraResourceScope resourceScope) {
        // Each call makes a new random id; the entry id is copied because the preload and learning
        // steps are keyed by it.
        return DataCenterNodeBean.builder()
                .id(UUID.randomUUID().toString())// 固定生成一个节点 ID
                .sourceId(item.getSourceId()).parentId(resolvedParentId).nodeType(NodeType.DASHBOARD.name())
                .entryId(item.getEntryId()).sortOrder(sortOrder).nodeName(item.getNodeName())
                .creatorId(userAuthority == null ? null : userAuthority.getUserId())
                .scope(resourceScope == null ? null : resourceScope.name()).build();
    }

    /**
     * 判断是否需要跳过当前条目
     */
    @Override
    public boolean shouldSkip(AddNodeItem item) {
        // Stricter than the file-based operators: a missing entry id also skips the item.
        return item == null || item.getSourceId() == null || item.getEntryId() == null;
    }

    /**
     * Maps a node to a preload record with id = entry id, type DASHBOARD and creator = the node's
     * creator id.
     */
    private PreloadDashboardNodeDTO toDashboardPreloadNode(DataCenterNodeBean node) {
        PreloadDashboardNodeDTO preloadDashboardNodeDTO = new PreloadDashboardNodeDTO();
        preloadDashboardNodeDTO.setId(node.getEntryId());
        preloadDashboardNodeDTO.setType(NodeType.DASHBOARD.name());
        preloadDashboardNodeDTO.setCreator(node.getCreatorId());
        return preloadDashboardNodeDTO;
    }
}
