/*
 * Runs the shared add and remove flow for data-center nodes of one type and leaves per-type
 * choices to subclass hooks. addNodes copies the request items, drops those whose source/entry
 * pair already exists for this node type and scope, then asks shouldSkip and buildDCNode for each
 * remaining item. It saves the built nodes in one batchAdd call and then runs afterDcNodesAdd. If
 * that hook throws a RuntimeException, the just-saved nodes are removed by id and the exception is
 * rethrown. removeNodes calls only beforeDcNodesRemove. The repository is read once from
 * ConversationContext at construction and used by every step.
 */
package com.solberix.plugin.dora.agent.service.datacenter.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.repository.DataCenterNodeRepo;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterNodeOperator;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 节点操作抽象基类
 * <p>
 * 实现新增/删除生命周期主流程与提供扩展钩子
 */
public abstract class AbstractNodeOperator implements DataCenterNodeOperator {
    /**
     * 数据中心节点持久化仓库
     */
    protected final DataCenterNodeRepo nodeRepo;
    protected AbstractNodeOperator() {
        // Each operator looks the repository up when it is constructed and keeps it for all later
        // calls.
        this.nodeRepo = ConversationContext.getBean(DataCenterNodeRepo.class);
    }
    /**
     * 批量新增节点: 构建节点 -> 保存 -> afterDcNodesAdd 扩展
     * @param command 新增数据中心节点的请求
     * @param userAuthority 当前操作用户
     */

    @Override
    public void addNodes(AddNodesCommand command, UserAuthority userAuthority) {
        List<DataCenterNodeBean> beans = new ArrayList<>();
        List<AddNodeItem> items = command.getItems();
        // A null or empty item list returns before any repository query, so no sort order is read
        // and no hook runs.
        if (items == null || items.isEmpty()) {
            return;
        }
        // filterExistSource removes entries with removeIf, so it works on a copy and the command's
        // own list is never changed, even if that list is unmodifiable.
        List<AddNodeItem> mutableItems = new ArrayList<>(items);
        String parentId = command.getParentId();
        // The next free order is read once, and sortOrder++ runs only for items that are actually
        // built. Example: siblings with orders 0 and 3 give a start of 4; for three items where
        // the second is skipped, the first and third get 4 and 5.
        int sortOrder = getNextSortOrder(parentId);
        filterExistSource(mutableItems, userAuthority, command.getScope());
        for (AddNodeItem e : mutableItems) {
            // Skipped items use up no sort order, so the stored orders stay consecutive.
            if (shouldSkip(e)) {
                continue;
            }
            beans.add(buildDCNode(e, userAuthority, parentId, sortOrder++, command.getScope()));
        }
        // When every item is filtered out or skipped, nothing is saved and the hook is not called.
        if (!beans.isEmpty()) {
            nodeRepo.batchAdd(beans);
            // Compensating step: the nodes are already stored, so a failing hook would leave
            // orphan rows unless they are deleted again here.
            try {
                afterDcNodesAdd(beans, userAuthority);
            } catch (RuntimeException e) {
                try {
                    nodeRepo.removeBatch(beans.stream().map(DataCenterNodeBean::getId).collect(Collectors.toSet()));
                } catch (RuntimeException rollbackException) {
                    // A failed rollback is attached as suppressed, so the caller still sees the
                    // hook's original exception.
                    e.addSuppressed(rollbackException);
                }
                throw e;
            }
        }
    }

    /**
     * 过滤重复数据源
     *
     * @param mutableItems  原始新增条目
     * @param userAuthority 当前操作用户
     * @param scope 资源范围
     */
    public void filterExistSource(List<AddNodeItem> mutableItems, UserAuthority userAuthority, DoraResourceScope scope) {
        // Only nodes of this operator's type in the given scope count as duplicates; a null
        // authority queries with a null user id.
        List<DataCenterNodeBean> exist =
                nodeRepo.getByTypeAndScope(getNodeType(), scope, userAuthority == null ? null : userAuthority.getUserId());
        Set<String> uniqueSet = exist.stream()
                .map(bean -> buildUniqueKey(bean.getSourceId(), bean.getEntryId()))
                .collect(Collectors.toSet());
        // Null items are kept here and left for shouldSkip to reject. Example: an existing node
        // with source s1 and entry e1 has the key "s1#e1", so an incoming item with the same pair
        // is removed.
        mutableItems.removeIf(item -> item != null
                && uniqueSet.contains(buildUniqueKey(item.getSourceId(), item.getEntryId())));
    }

    /**
     * 钩子：节点持久化完成后执行后续逻辑
     * @param beans 节点成功保存后的集合
     * @param userAuthority 当前操作用户
     */
    public abstract void afterDcNodesAdd(List<DataCenterNodeBean> beans, UserAuthority userAuthority);

    /**
     * 钩子：节点删除前执行
     * @param nodes 待删除节点集合
     * @param userAuthority 当前操作用户
     */
    public abstract void beforeDcNodesRemove(List<DataCenterNodeBean> nodes, UserAuthority userAuthority);

    /**
     * 钩子：构建节点对象
     * @param item 单条新增项
     * @param userAuthority 当前操作用户
     * @param resolvedParentId 父节点ID
     * @param sortOrder 节点层内排序
     * @param resourceScope 资源范围
     */
    public abstract DataCenterNodeBean buildDCNode(AddNodeItem item, UserAuthority userAuthority, String resolvedParentId,
                                                   int sortOrder, DoraResourceScope resourceScope);

    /**
     * 删除数据中心节点
     * @param nodes 待删除节点集合
     * @param userAuthority 当前操作用户
     */
    @Override
    public void removeNodes(List<DataCenterNodeBean> nodes, UserAuthority userAuthority) {
        beforeDcNodesRemove(nodes, userAuthority);
    }

    /**
     * 读取当前父节点下一个可用排序
     *
     * @param parentId 父节点ID
     * @return 下一个可用排序
     */
    private int getNextSortOrder(String parentId) {
        // Returns the highest non-null sortOrder among the parent's children plus one. Example:
        // orders 2, null and 5 give 6; no children, or only null orders, give -1 + 1 = 0.
        return nodeRepo.getByParentId(parentId).stream()
                .map(DataCenterNodeBean::getSortOrder)
                .filter(Objects::nonNull)
                .max(Integer::compareTo)
                .orElse(-1) + 1;
    }

    /**
     * 钩子：是否跳过当前条目
     *
     * @param item 单条新增项
     * @return 是否跳过
     */
    public abstract boolean shouldSkip(AddNodeItem item);
    /**
     * Joins source id and entry id with '#'. A null entry id becomes empty, so (s1, null) and (s1,
     * "") both give "s1#" and count as the same entry.
     */
    public String buildUniqueKey(String sourceId, String entryId) {
        return sourceId + "#" + (entryId == null ? "" : entryId);
    }
}
