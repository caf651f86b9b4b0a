/*
 * Stores conversation images as strings, one file per key under the image folder. deleteBefore
 * adds age-based cleanup on top of the usual read, write, list and delete operations.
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
 * src/assets/ai/conversation/image
 */
public class ImagePersistence extends AbstractConversationObjectPersistence<String> {

    private static final String CONVERSATION_IMAGE_PATH = "assets/ai/conversation/image";

    @Override
    public void persist(String image, String key) {
        boolean result = ResourceIOUtils.tryWrite(getFilePath(key), image);
        if (!result) {
            throw new PersistObjectException("Failed to persist image " + key);
        }
    }

    @Override
    public String getPersistPath() {
        return CONVERSATION_IMAGE_PATH;
    }

    @Override
    public void delete(String key) {
        // Unlike the icon store, this deletes without checking existence first.
        ResourceIOUtils.delete(getFilePath(key));
        FineLoggerFactory.getLogger().info("Delete image " + key);
    }

    /**
     * Removes every file whose last-modified time is earlier than timestamp, in the unit
     * ResourceIOUtils.lastModified returns. The directory check skips subfolders such as the icon
     * folder, which lies inside this one.
     */
    public void deleteBefore(long timestamp) {
        String[] keys = ResourceIOUtils.list(getPersistPath(), (key) -> {
            long lastModified = ResourceIOUtils.lastModified(getFilePath(key));
            return lastModified < timestamp && !ResourceIOUtils.isDirectory(getFilePath(key));
        });
        for (String key : keys) {
            // Each removal goes through delete, so one log line is written per file.
            delete(key);
        }
    }

    @Override
    public Optional<String> get(String key) {
        byte[] bytes = ResourceIOUtils.readBytes(getFilePath(key));
        // A null read means no file exists; decoding uses the platform default charset.
        return bytes == null ? Optional.empty() : Optional.of(new String(bytes));
    }

    @Override
    public boolean exist(String key) {
        return ResourceIOUtils.exist(getFilePath(key));
    }

    @Override
    public Set<String> currentPersistedObjects() {
        // Entry names in the image folder are returned as keys; the icon subfolder's name may
        // appear among them.
        return Arrays.stream(ResourceIOUtils.listEntry(CONVERSATION_IMAGE_PATH)).map(FineFileEntry::getName).collect(Collectors.toSet());
    }
}
