/*
 * Saves and loads shared session snapshots by snapshot id; there is no list or delete method.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.share.DoraShareSnapshotEntity;

/**
 * 会话分享快照存储接口.
 */
public interface DoraShareSnapshotRepo {

    DoraShareSnapshotEntity findById(String snapshotId);

    void save(DoraShareSnapshotEntity entity);
}
