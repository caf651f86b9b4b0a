package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.share.DoraLibFileShareEntity;

public interface DoraLibFileShareRepo {
    DoraLibFileShareEntity findById(String id);

    void save(DoraLibFileShareEntity entity);

    void update(DoraLibFileShareEntity entity);

    /**
     * Deletes every share tied to one library file id.
     */
    void removeByFileId(String fileId);
}
