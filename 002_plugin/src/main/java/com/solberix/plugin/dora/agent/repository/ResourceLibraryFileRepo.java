/*
 * Declares storage for resource library files: save, lookup by id, by owner and name, or by
 * source, a paged query, a recent listing, an access-time update and removal.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.library.ResourceLibraryFileBean;

import java.util.List;

public interface ResourceLibraryFileRepo {
    void save(ResourceLibraryFileBean bean);

    ResourceLibraryFileBean findById(String id);

    ResourceLibraryFileBean findByOwnerAndName(String ownerId, String name);

    /**
     * Looks a file up by owner id, source session id and source artifact path together.
     */
    ResourceLibraryFileBean findBySource(String ownerId, String sourceSessionId, String sourceArtifactPath);

    /**
     * Paged search for one owner, narrowed by keyword and type and returned as a PageResult.
     */
    PageResult<ResourceLibraryFileBean> query(String ownerId, String keyword, String type, int page, int size);

    List<ResourceLibraryFileBean> listRecent(String ownerId, int limit);

    /**
     * Takes the new time as a primitive long, so no null time can be passed.
     */
    void updateLastAccessedAt(String id, long lastAccessedAt);

    void remove(String id);
}
