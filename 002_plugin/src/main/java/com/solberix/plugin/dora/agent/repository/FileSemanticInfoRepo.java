/*
 * Declares storage for file semantic info beans keyed by a semantic key, with single and batch
 * upsert, lookup and delete by that key, reads by source id, and a paged search that returns a
 * PageResult.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.datacenter.file.FileSemanticInfoBean;

import java.util.List;
import java.util.Set;

public interface FileSemanticInfoRepo {

    void upsert(FileSemanticInfoBean info);

    void upsertBatch(List<FileSemanticInfoBean> infos);

    FileSemanticInfoBean findBySemanticKey(String semanticKey);

    void deleteBySemanticKey(String semanticKey);

    List<FileSemanticInfoBean> findBySourceId(String sourceId);

    /**
     * The two set-based lookups differ only in taking one object type or a set of them; sets keep
     * each source id and type unique per call.
     */
    List<FileSemanticInfoBean> findBySourceIdsAndObjectType(Set<String> sourceIds, String objectType);

    List<FileSemanticInfoBean> findBySourceIdsAndObjectTypes(Set<String> sourceIds, Set<String> objectTypes);

    /**
     * pageIndex and size set the paging, while sourceId, objectType and keyword narrow the rows.
     */
    PageResult<FileSemanticInfoBean> queryPage(String sourceId, String objectType, String keyword, int pageIndex, int size);

}
