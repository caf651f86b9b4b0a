/*
 * Stores agent avatar images as strings, one entry per name under a fixed image directory on the
 * platform resource store. Failed writes throw, deletions of existing entries are logged, reads
 * give an empty Optional when nothing is stored, and listing returns the entry names found in that
 * directory.
 */
package com.solberix.plugin.conversation.persist;

import com.solberix.plugin.conversation.exception.PersistObjectException;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 智能体头像持久化管理类
 */
public class AgentAvatarPersistence extends AbstractConversationObjectPersistence<String> {

    private static final String AGENT_AVATAR_PATH = "assets/ai/conversation/image/agent_avatar";


    @Override
    public void persist(String object, String name) {
        // tryWrite reports failure through its boolean result, so a false result is turned into a
        // PersistObjectException here.
        boolean success = ResourceIOUtils.tryWrite(getFilePath(name), object);
        if (!success) {
            throw new PersistObjectException("Failed to persist agent avatar " + name);
        }
    }

    @Override
    public String getPersistPath() {
        return AGENT_AVATAR_PATH;
    }

    @Override
    public void delete(String name) {
        // The existence check means an unknown name does nothing, and the info log is written only
        // for avatars that were stored.
        if (exist(name)) {
            ResourceIOUtils.delete(getFilePath(name));
            FineLoggerFactory.getLogger().info("Delete agent avatar " + name);
        }
    }

    @Override
    public Optional<String> get(String name) {
        byte[] imageBytes = ResourceIOUtils.readBytes(getFilePath(name));
        // A null read means no avatar is stored under this name. Stored bytes are decoded with the
        // platform default charset.
        return imageBytes == null ? Optional.empty() : Optional.of(new String(imageBytes));
    }

    @Override
    public boolean exist(String name) {
        return ResourceIOUtils.exist(getFilePath(name));
    }

    @Override
    public Set<String> currentPersistedObjects() {
        // The names are collected into a set, so their order in the directory is not kept.
        return Arrays.stream(ResourceIOUtils.listEntry(AGENT_AVATAR_PATH)).map(FineFileEntry::getName).collect(Collectors.toSet());
    }
}
