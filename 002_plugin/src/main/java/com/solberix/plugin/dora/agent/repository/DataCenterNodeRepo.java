/*
 * Declares storage for data-center nodes as beans: reads by id, id set, parent, node type or
 * resource scope, plus single and batch add, update and removal. Scoped reads take a
 * DoraResourceScope and, in most overloads, a user id; the whole-set, parent and type reads each
 * come in an unscoped and a scoped form.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;

import java.util.List;
import java.util.Set;

/**
 * 数据中心节点仓库接口。
 */
public interface DataCenterNodeRepo {

    List<DataCenterNodeBean> getAll();

    List<DataCenterNodeBean> getAllByScope(DoraResourceScope scope, String userId);

    DataCenterNodeBean getById(String id);

    /**
     * Both this lookup and removeBatch take a Set, so each id appears at most once per call.
     */
    List<DataCenterNodeBean> getByIds(Set<String> ids);

    /**
     * Source id and entry id together form the lookup key, so a source id alone does not identify
     * a node.
     */
    DataCenterNodeBean getByUniqueKey(String sourceId, String entryId);

    List<DataCenterNodeBean> getByParentId(String parentId);

    List<DataCenterNodeBean> getByParentIdAndScope(String parentId, DoraResourceScope scope, String userId);

    void add(DataCenterNodeBean node);

    void batchAdd(List<DataCenterNodeBean> nodes);

    void update(DataCenterNodeBean node);

    void remove(String id);

    void removeBatch(Set<String> ids);

    List<DataCenterNodeBean> getByType(NodeType type);

    List<DataCenterNodeBean> getByTypeAndScope(NodeType type, DoraResourceScope scope, String userId);

    /**
     * Unlike the other scoped reads, this overload takes no user id.
     */
    List<DataCenterNodeBean> getByTypeAndScope(NodeType type, DoraResourceScope scope);
}
