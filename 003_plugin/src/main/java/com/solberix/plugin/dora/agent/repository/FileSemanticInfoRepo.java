/*
 * Stores semantic info for file objects under a semantic key, with single and batch upsert.
 * Entries are found and deleted by that key, listed by source, or searched page by page within one
 * source.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.datacenter.file.FileSemanticInfoBean;

import java.util.List;

public interface FileSemanticInfoRepo {
    /**
     * Inserts or overwrites a single entry; upsertBatch does the same for a whole list.
     */
    void upsert(FileSemanticInfoBean info);
    void upsertBatch(List<FileSemanticInfoBean> infos);
    FileSemanticInfoBean findBySemanticKey(String semanticKey);
    void deleteBySemanticKey(String semanticKey);
    List<FileSemanticInfoBean> findBySourceId(String sourceId);
    /**
     * Paged search inside one source, filtered by object type and keyword.
     */
    PageResult<FileSemanticInfoBean> queryPage(String sourceId, String objectType, String keyword, int pageIndex, int size);
}
