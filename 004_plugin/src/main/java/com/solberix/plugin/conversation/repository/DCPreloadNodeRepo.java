/*
 * Declares storage for preload node beans keyed by node id: listing, single lookup, saving a list,
 * an existence check over a set of ids, and single or bulk removal.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.dc.DCPreloadNodeBean;

import java.util.List;
import java.util.Set;

public interface DCPreloadNodeRepo {
    List<DCPreloadNodeBean> getAll();

    DCPreloadNodeBean get(String nodeId);

    void save(List<DCPreloadNodeBean> nodes);

    boolean exist(Set<String> nodeIds);

    void remove(String nodeId);

    void remove(Set<String> nodeIds);
}
