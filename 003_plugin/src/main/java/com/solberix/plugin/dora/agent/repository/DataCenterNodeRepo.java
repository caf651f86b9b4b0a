/*
 * Storage contract for data center nodes. Nodes are looked up by id, id set, parent, node type, or
 * the sourceId and entryId pair. Single and batch add and remove are offered alongside update.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;

import java.util.List;
import java.util.Set;

public interface DataCenterNodeRepo {


    List<DataCenterNodeBean> getAll();

    DataCenterNodeBean getById(String id);

    /**
     * Takes a Set, so duplicate ids are folded before the lookup.
     */
    List<DataCenterNodeBean> getByIds(Set<String> ids);

    /**
     * Returns one node, so sourceId plus entryId acts as a unique key.
     */
    DataCenterNodeBean getByUniqueKey(String sourceId, String entryId);

    List<DataCenterNodeBean> getByParentId(String parentId);

    void add(DataCenterNodeBean dataCenterNodeBean);

    void batchAdd(List<DataCenterNodeBean> dataCenterNodeBeans);


    void update(DataCenterNodeBean dataCenterNodeBean);


    void remove(String id);


    /**
     * Batch removal also takes a Set, so an id listed twice is removed once.
     */
    void removeBatch(Set<String> ids);

    List<DataCenterNodeBean> getByType(NodeType nodeType);
}
