/*
 * Declares storage for library session beans: save, lookup by file and session or by session
 * alone, listing by owner with file or with agent, and removal by file id or session id.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.library.ResourceLibrarySessionBean;

import java.util.List;

public interface ResourceLibrarySessionRepo {
    void save(ResourceLibrarySessionBean session);

    ResourceLibrarySessionBean findByFileAndSession(String fileId, String sessionId);

    ResourceLibrarySessionBean findBySessionId(String sessionId);

    List<ResourceLibrarySessionBean> listByFile(String ownerId, String fileId);

    List<ResourceLibrarySessionBean> listByOwnerAndAgent(String ownerId, String agentId);

    void removeByFileId(String fileId);

    void removeBySessionId(String sessionId);
}
