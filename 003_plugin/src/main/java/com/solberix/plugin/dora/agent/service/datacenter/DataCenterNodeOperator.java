package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;

import java.util.List;

/**
 * 节点操作器
 * 为不同类型的节点提供添加和删除功能
 */
public interface DataCenterNodeOperator {

    /**
     * 获取支持的节点类型
     */
    NodeType getNodeType();

    /**
     * 添加节点到数据中心
     *
     * @param command 添加命令
     * @param userAuthority 用户认证
     */
    void addNodes(AddNodesCommand command, UserAuthority userAuthority);

    /**
     * 从数据中心删除节点
     *
     * @param nodes 要删除的节点列表
     * @param userAuthority 用户认证
     */
    void removeNodes(List<DataCenterNodeBean> nodes, UserAuthority userAuthority);
}
