/*
 * Handles metric set nodes, using each item's source id as the metric set id. Building a node
 * first requires that the user may use the metric set and then reads its structure, so the metric
 * set's own name can serve as the node name when the item gives none. The post-add and pre-remove
 * hooks pass their node list and user straight to MetricSetPreloadService, with no null or empty
 * checks of their own.
 */
package com.solberix.plugin.dora.agent.service.datacenter.strategy;

import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetPreloadService;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetProviderService;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * 指标集节点操作处理器
 */
@AutoBind
@Conditional(MetricSetCondition.class)
public class MetricSetNodeOperator extends AbstractNodeOperator {
    private final MetricSetPreloadService metricSetPreloadService;
    private final MetricSetProviderService metricSetProviderService;

    public MetricSetNodeOperator() {
        this.metricSetPreloadService = ConversationContext.getBean(MetricSetPreloadService.class);
        this.metricSetProviderService = ConversationContext.getBean(MetricSetProviderService.class);
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.METRIC_SET;
    }

    @Override
    public void afterDcNodesAdd(List<DataCenterNodeBean> beans, UserAuthority userAuthority) {
        // No empty guard is needed on the add path, because the base class calls this only with a
        // non-empty list. If this throws, the base class deletes the new node rows.
        metricSetPreloadService.preloadMetricSetNodes(beans, userAuthority);
    }

    @Override
    public void beforeDcNodesRemove(List<DataCenterNodeBean> nodes, UserAuthority userAuthority) {
        // removeNodes passes its list through unchanged, so any null or empty handling rests with
        // the preload service.
        metricSetPreloadService.removeMetricSetNodes(nodes, userAuthority);
    }

    @Override
    public DataCenterNodeBean buildDCNode(AddNodeItem item, UserAuthority userAuthority, String resolvedParentId,
                                          int sortOrder, DoraResourceScope resourceScope) {
        // This runs once per item during the build loop, before batchAdd. If the check throws for
        // any item, the whole batch fails and nothing is saved.
        DCMetricSetStructureBean metricSet = getAvailableMetricSet(item.getSourceId(), userAuthority);
        // defaultIfBlank falls back when the item name is null, empty or whitespace. Example: item
        // name " " with metric set name "Sales" gives "Sales".
        return DataCenterNodeBean.builder()
                .id(UUID.randomUUID().toString()) // 固定生成一个节点 ID
                .sourceId(item.getSourceId()).parentId(resolvedParentId)
                .nodeName(StringUtils.defaultIfBlank(item.getNodeName(), metricSet.getName()))
                .nodeType(NodeType.METRIC_SET.name()).sortOrder(sortOrder)
                .creatorId(userAuthority == null ? null : userAuthority.getUserId())
                .scope(resourceScope == null ? null : resourceScope.name()).build();
    }

    /**
     * 判断是否需要跳过当前条目
     *
     * @param item 单条新增项
     * @return 是否跳过
     */
    @Override
    public boolean shouldSkip(AddNodeItem item) {
        // isBlank also skips empty or whitespace-only source ids, which the CSV and Excel
        // operators let through.
        return item == null || StringUtils.isBlank(item.getSourceId());
    }

    /**
     * 获取可用的指标集结构
     *
     * @param packageId     指标集ID
     * @param userAuthority 用户权限
     * @return 指标集结构
     */
    private DCMetricSetStructureBean getAvailableMetricSet(String packageId, UserAuthority userAuthority) {
        // 依赖 Provider 完成权限校验
        metricSetProviderService.requireUsable(packageId, userAuthority);
        // Reads the structure for a single id and picks it out of the returned map by that same
        // id.
        return metricSetProviderService.getStructures(Collections.singletonList(packageId), userAuthority).get(packageId);
    }
}
