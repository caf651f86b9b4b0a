/*
 * Tracks file dataset update tasks: create and update them, find one by id, and page through them
 * by source id.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.datacenter.file.FileDatasetUpdateTaskBean;

public interface FileDatasetUpdateTaskRepo {
    void create(FileDatasetUpdateTaskBean bean);
    void update(FileDatasetUpdateTaskBean bean);
    /**
     * True when the source already has a task in the loading state.
     */
    boolean existsLoadingBySourceId(String sourceId);
    FileDatasetUpdateTaskBean findById(String id);
    PageResult<FileDatasetUpdateTaskBean> queryBySourceId(String sourceId, int pageIndex, int size);
}
