package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;
import com.solberix.plugin.dora.agent.service.datacenter.command.DeleteNodeCommand;

import java.util.List;

/**
 * 数据中心统一服务接口
 * 负责树结构的统一管理
 */
public interface DataCenterService {

    /**
     * 获取全部树结构
     */
    List<DataCenterNodeBean> getAll(UserAuthority user);

    /**
     * 根据节点ID获取节点
     */
    DataCenterNodeBean getById(String nodeId);

    /**
     * 获取子节点
     */
    List<DataCenterNodeBean> getChildren(String parentId, UserAuthority user);

    /**
     * 添加节点到数据中心
     *
     * @param command 添加节点命令
     * @param userAuthority 用户认证信息
     */
    void addNodes(AddNodesCommand command, UserAuthority userAuthority);

    /**
     * 从数据中心删除节点
     *
     * @param command 删除命令
     * @param userAuthority    用户认证信息
     */
    void deleteNode(DeleteNodeCommand command, UserAuthority userAuthority);

    /**
     * 新建数据目录
     *
     * @param name     目录名称
     * @param parentId 父目录ID
     * @param user     用户认证信息
     * @return 创建的目录节点
     */
    DataCenterNodeBean addDirectory(String name, String parentId, UserAuthority user);

    /**
     * 重命名节点
     *
     * @param nodeId 节点ID
     * @param newName  新名称
     * @param userAuthority   用户认证信息
     */
    void renameNode(String nodeId, String newName, UserAuthority userAuthority);

    /**
     * 移动节点
     * 按 nodeId 移动节点到目标父节点
     *
     * @param nodeId 要移动的节点ID
     * @param newParentId 新父节点ID
     * @param userAuthority 用户认证信息
     */
    void moveNode(String nodeId, String newParentId, UserAuthority userAuthority);

    /**
     * 根据类型获取节点
     */
    List<DataCenterNodeBean> getByType(NodeType nodeType, UserAuthority user);
}
