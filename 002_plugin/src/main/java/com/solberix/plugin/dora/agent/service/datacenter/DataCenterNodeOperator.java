package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;

import java.util.List;

/**
 * 数据中心节点操作扩展点
 */
public interface DataCenterNodeOperator {

    /**
     * 返回此 Operator 管理的节点类型
     */
    NodeType getNodeType();

    /**
     * 添加节点
     *
     * @param command 添加节点命令
     */
    void addNodes(AddNodesCommand command, UserAuthority userAuthority);

    /**
     * 删除节点
     *
     * @param nodes 需要移除的、由本 Operator 管理的节点
     */
    void removeNodes(List<DataCenterNodeBean> nodes, UserAuthority userAuthority);

    /**
     * 节点删除后的回调（可选）
     *
     * @param removedNodes 已被删除的，由本 Operator 管理的节点
     */
    default void afterDcNodesRemove(List<DataCenterNodeBean> removedNodes, UserAuthority userAuthority) {
    }

    /**
     * 节点更新后的回调（可选）
     *
     * @param updatedNodes 已被更新的，由本 Operator 管理的节点
     */
    default void afterDcNodesUpdate(List<DataCenterNodeBean> updatedNodes, UserAuthority userAuthority) {
    }
}
