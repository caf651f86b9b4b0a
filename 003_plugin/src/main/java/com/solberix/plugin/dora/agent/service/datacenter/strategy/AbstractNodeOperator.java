/*
 * Handles adding and removing data-center nodes of one type, with subclasses filling in the
 * type-specific steps. addNodes copies the command's items and drops any whose sourceId/entryId
 * key matches a stored node of getNodeType(). It asks the subclass to skip or build each remaining
 * item, giving them consecutive sort orders after the parent's current maximum. It then
 * batch-persists the built nodes and passes them to afterDcNodesAdd. removeNodes makes no
 * repository call itself and only hands the list to beforeDcNodesRemove.
 */
package com.solberix.plugin.dora.agent.service.datacenter.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.repository.DataCenterNodeRepo;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterNodeOperator;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Abstract base class for DataCenter node operators.
 */
public abstract class AbstractNodeOperator implements DataCenterNodeOperator {

    /**
     * Looked up once per operator instance when it is constructed, and shared by all subclasses.
     */
    protected final DataCenterNodeRepo nodeRepo = ConversationContext.getBean(DataCenterNodeRepo.class);

    /**
     * Add nodes (directly persist to database)
     */
    @Override
    public void addNodes(AddNodesCommand cmd, UserAuthority user) {
        List<DataCenterNodeBean> nodeBeanList = new ArrayList<>();
        List<AddNodeItem> items = cmd.getItems();
        // A null or empty item list returns before any query, so afterDcNodesAdd is not called in
        // that case.
        if (items == null || items.isEmpty()) {
            return;
        }
        // Works on a copy because filterExistSource removes entries in place, so the command's own
        // list stays unchanged.
        List<AddNodeItem> updateItems = new ArrayList<>(items);
        String parentId = cmd.getParentId();
        // Computed once, before filtering; each built node takes the next value, so skipped or
        // filtered items leave no gaps (existing max 4 gives 5, 6, ...).
        int sortOrder = getNextSortOrder(parentId);
        // 去重
        filterExistSource(updateItems, user);
        for (AddNodeItem item : updateItems) {
            if (shouldSkip(item)) {
                continue;
            }

            DataCenterNodeBean dcNode = buildDCNode(item, user, parentId, sortOrder++);
            nodeBeanList.add(dcNode);
        }
        // batchAdd is skipped when nothing was built, but afterDcNodesAdd below still runs with
        // the empty list.
        if (!nodeBeanList.isEmpty()) {
            nodeRepo.batchAdd(nodeBeanList);
        }
        afterDcNodesAdd(nodeBeanList, user);
    }

    /**
     * Compares against every stored node of this type, under any parent. Two items with the same
     * key inside one command are not removed here, because only stored nodes are checked.
     */
    public void filterExistSource(List<AddNodeItem> items, UserAuthority user) {
        List<DataCenterNodeBean> exist = nodeRepo.getByType(getNodeType());
        Set<String> uniqueSet = exist.stream()
                .map(bean -> buildUniqueKey(bean.getSourceId(), bean.getEntryId()))
                .collect(Collectors.toSet());
        items.removeIf(item -> uniqueSet.contains(buildUniqueKey(item.getSourceId(), item.getEntryId())));
    }

    /**
     * Remove nodes (delegates to beforeDcNodesRemove)
     */
    @Override
    public void removeNodes(List<DataCenterNodeBean> nodeBeanList, UserAuthority user) {
        beforeDcNodesRemove(nodeBeanList, user);
    }

    public abstract boolean shouldSkip(AddNodeItem item);

    public abstract DataCenterNodeBean buildDCNode(AddNodeItem item, UserAuthority user,
                                                   String parentId, int sortOrder);

    public abstract void afterDcNodesAdd(List<DataCenterNodeBean> nodeBeanList, UserAuthority userAuthority);

    public abstract void beforeDcNodesRemove(List<DataCenterNodeBean> nodes, UserAuthority userAuthority);

    /**
     * A null entryId becomes an empty suffix, so ("ds1", null) and ("ds1", "") both give "ds1#". A
     * null sourceId is concatenated as the text "null".
     */
    public String buildUniqueKey(String sourceId, String entryId) {
        return sourceId + "#" + (entryId == null ? "" : entryId);
    }

    /**
     * Takes the largest non-null sortOrder among the parent's nodes plus one, so orders 0, 2 and
     * null give 3. With no children, or only null orders, it gives -1 + 1 = 0.
     */
    private int getNextSortOrder(String parentId) {
        // 查询该父节点下所有节点的 sortOrder，取最大值+1，保证下次创建节点时 sortOrder 连续递增
        return nodeRepo.getByParentId(parentId).stream()
                .map(DataCenterNodeBean::getSortOrder)
                .filter(Objects::nonNull)
                .max(Integer::compareTo)
                .orElse(-1) + 1;
    }
}
