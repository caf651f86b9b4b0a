/*
 * Declares storage for share snapshots with lookup by id and distinct save and update calls.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.share.DoraShareSnapshotEntity;

public interface DoraShareSnapshotRepo {
    DoraShareSnapshotEntity findById(String id);

    void save(DoraShareSnapshotEntity entity);

    void update(DoraShareSnapshotEntity entity);
}
