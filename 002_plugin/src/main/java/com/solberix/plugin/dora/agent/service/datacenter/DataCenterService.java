/*
 * Declares the operations on data center nodes: looking them up by id, id set, source and entry id
 * pair, parent or type, and adding, deleting, renaming and moving nodes or directories. The
 * getChildren and getByType overloads without a scope delegate with DoraResourceScope.PUBLIC, so
 * implementations supply only the scoped versions.
 */
package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;
import com.solberix.plugin.dora.agent.service.datacenter.command.DeleteNodeCommand;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;

import java.util.List;
import java.util.Set;

/**
 * 数据中心服务接口
 */
public interface DataCenterService {

    List<DataCenterNodeBean> getAll(UserAuthority userAuthority, DoraResourceScope scope);

    DataCenterNodeBean getById(String id);

    List<DataCenterNodeBean> getByIds(Set<String> ids);

    /**
     * A node is found here by the pair of its source id and entry id rather than by its own id.
     */
    DataCenterNodeBean getByUniqueKey(String sourceId, String entryId);

    default List<DataCenterNodeBean> getChildren(String parentId, UserAuthority userAuthority) {
        return getChildren(parentId, userAuthority, DoraResourceScope.PUBLIC);
    }

    List<DataCenterNodeBean> getChildren(String parentId, UserAuthority userAuthority, DoraResourceScope scope);

    void addNodes(AddNodesCommand command, UserAuthority userAuthority);

    void deleteNode(DeleteNodeCommand command, UserAuthority userAuthority);

    DataCenterNodeBean addDirectory(String name, String parentId, DoraResourceScope scope, UserAuthority userAuthority);

    void renameNode(String nodeId, String name, UserAuthority userAuthority);

    void moveNode(String nodeId, String parentId, UserAuthority userAuthority);

    default List<DataCenterNodeBean> getByType(NodeType type, UserAuthority userAuthority) {
        return getByType(type, userAuthority, DoraResourceScope.PUBLIC);
    }

    List<DataCenterNodeBean> getByType(NodeType type, UserAuthority userAuthority, DoraResourceScope scope);
}
