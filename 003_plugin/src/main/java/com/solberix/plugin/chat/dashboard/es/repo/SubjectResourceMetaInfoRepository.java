/*
 * Abstract Elasticsearch index manager for subject resource meta info, keyed by resource id.
 * Implementations look the meta info up, store it and delete it.
 */
package com.solberix.plugin.chat.dashboard.es.repo;

import com.solberix.plugin.chat.dashboard.es.AbstractESIndexManager;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;

import java.util.List;
import java.util.Optional;

public abstract class SubjectResourceMetaInfoRepository extends AbstractESIndexManager {
    public abstract Optional<SubjectResourceMetaInfo> getMetaInfo(String resourceId);
    public abstract void store(SubjectResourceMetaInfo metaInfo, String resourceId);
    /**
     * Takes a list of meta ids, not resource ids.
     */
    public abstract void delete(List<String> metaIdList) ;
}
