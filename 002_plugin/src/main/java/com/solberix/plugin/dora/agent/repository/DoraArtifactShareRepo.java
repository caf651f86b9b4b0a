package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.share.DoraArtifactShareEntity;

public interface DoraArtifactShareRepo {
    DoraArtifactShareEntity findById(String id);

    /**
     * Save and update are separate calls, so the caller picks one by whether the row exists.
     */
    void save(DoraArtifactShareEntity entity);

    void update(DoraArtifactShareEntity entity);
}
