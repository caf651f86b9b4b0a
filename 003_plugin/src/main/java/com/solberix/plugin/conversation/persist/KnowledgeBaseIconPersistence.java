/*
 * Stores knowledge base icons as strings, one entry per name under a fixed image directory on the
 * resource store, in the same way as the agent avatar store. Failed writes throw, deletions of
 * existing entries are logged, absent reads give an empty Optional, and listing returns the entry
 * names in the directory.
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
 * 知识库图标持久化管理类
 */
public class KnowledgeBaseIconPersistence extends AbstractConversationObjectPersistence<String> {

    private static final String KNOWLEDGE_BASE_ICON_PATH = "assets/ai/conversation/image/knowledge_base_icon";


    @Override
    public void persist(String object, String name) {
        // tryWrite reports failure through its boolean result, which is converted here into a
        // PersistObjectException.
        boolean success = ResourceIOUtils.tryWrite(getFilePath(name), object);
        if (!success) {
            throw new PersistObjectException("Failed to persist knowledge base icon " + name);
        }
    }

    @Override
    public String getPersistPath() {
        return KNOWLEDGE_BASE_ICON_PATH;
    }

    @Override
    public void delete(String name) {
        // Only existing icons are deleted and logged; an unknown name does nothing.
        if (exist(name)) {
            ResourceIOUtils.delete(getFilePath(name));
            FineLoggerFactory.getLogger().info("Delete knowledge base icon {}", name);
        }
    }

    @Override
    public Optional<String> get(String name) {
        byte[] bytes = ResourceIOUtils.readBytes(getFilePath(name));
        // A null read means no icon is stored. Stored bytes are decoded with the platform default
        // charset.
        return bytes == null ? Optional.empty() : Optional.of(new String(bytes));
    }

    @Override
    public boolean exist(String name) {
        return ResourceIOUtils.exist(getFilePath(name));
    }

    @Override
    public Set<String> currentPersistedObjects() {
        // The names are collected into a set, so directory order is not kept.
        return Arrays.stream(ResourceIOUtils.listEntry(KNOWLEDGE_BASE_ICON_PATH)).map(FineFileEntry::getName).collect(Collectors.toSet());
    }
}
