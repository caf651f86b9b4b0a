/*
 * Caches auth snapshots of OpenClaw keys in memory, keyed by the encrypted key string. getByDigest
 * serves a snapshot from the map; on a miss it loads the bean from OpenClawKeyRepo, converts it
 * with toSnapshot and stores the result. Entries never expire by themselves, so put, evict and
 * clear are the only other ways the cached content changes.
 */
package com.solberix.plugin.dora.agent.service.integration;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyBean;
import com.solberix.plugin.dora.agent.repository.OpenClawKeyRepo;
import com.solberix.plugin.dora.agent.service.dto.key.OpenClawKeyAuthSnapshotDTO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * 维护 encryptedKey 到认证快照的内存快照。
 * </p>
 *
 */
@AutoBind
public class OpenClawKeyAuthCache {

    private final OpenClawKeyRepo openClawKeyRepo;
    private final Map<String, OpenClawKeyAuthSnapshotDTO> snapshots = new ConcurrentHashMap<>();

    public OpenClawKeyAuthCache() {
        this(ConversationContext.getBean(OpenClawKeyRepo.class));
    }

    public OpenClawKeyAuthCache(OpenClawKeyRepo openClawKeyRepo) {
        this.openClawKeyRepo = openClawKeyRepo;
    }

    /**
     * An unknown key returns null and is not cached, so every lookup of it reaches the repo. Two
     * concurrent misses for the same key both load it, and the later put wins.
     */
    public OpenClawKeyAuthSnapshotDTO getByDigest(String encryptedKey) {
        if (encryptedKey == null) {
            return null;
        }
        OpenClawKeyAuthSnapshotDTO snapshot = snapshots.get(encryptedKey);
        if (snapshot != null) {
            return snapshot;
        }
        OpenClawKeyBean bean = openClawKeyRepo.findByEncryptedKey(encryptedKey);
        if (bean == null) {
            return null;
        }
        OpenClawKeyAuthSnapshotDTO loaded = toSnapshot(bean);
        snapshots.put(encryptedKey, loaded);
        return loaded;
    }

    public void put(String encryptedKey, OpenClawKeyAuthSnapshotDTO snapshot) {
        if (encryptedKey == null || snapshot == null) {
            return;
        }
        snapshots.put(encryptedKey, snapshot);
    }

    public void evict(String encryptedKey) {
        if (encryptedKey == null) {
            return;
        }
        snapshots.remove(encryptedKey);
    }

    public void clear() {
        snapshots.clear();
    }

    /**
     * Copies the id, owner id and name, permission codes, expiry, creation time and status from
     * the bean into a new snapshot built with the DTO builder.
     */
    public static OpenClawKeyAuthSnapshotDTO toSnapshot(OpenClawKeyBean bean) {
        return OpenClawKeyAuthSnapshotDTO.builder()
                .keyId(bean.getId())
                .ownerUserId(bean.getOwnerUserId())
                .ownerUserName(bean.getOwnerUserName())
                .permissionCodes(bean.getPermissionCodes())
                .expiresIn(bean.getExpiresIn())
                .createdTime(bean.getCreatedTime())
                .status(bean.getStatus())
                .build();
    }
}
