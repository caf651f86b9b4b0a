/*
 * Stores corporate style icons as strings, one file per key, in a folder nested inside the
 * conversation image folder. ResourceIOUtils handles writing, reading, existence checks, deletion
 * and listing.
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
 * src/assets/ai/conversation/image/icon
 */
public class CorporateStyleIconPersistence extends AbstractConversationObjectPersistence<String> {

    private static final String CORPORATE_STYLE_PATH = "assets/ai/conversation/image/icon";

    @Override
    public void persist(String icon, String key) {
        // A false result from tryWrite is turned into a PersistObjectException that names the key.
        boolean result = ResourceIOUtils.tryWrite(getFilePath(key), icon);
        if (!result) {
            throw new PersistObjectException("Failed to persist corp style " + key);
        }
    }

    @Override
    public String getPersistPath() {
        return CORPORATE_STYLE_PATH;
    }

    @Override
    public void delete(String key) {
        // Deleting a missing key is not an error; it only logs.
        if (exist(key)) {
            ResourceIOUtils.delete(getFilePath(key));
            FineLoggerFactory.getLogger().info("Delete corp style " + key);
        } else {
            FineLoggerFactory.getLogger().info("Delete corp style " + key + " but not exist");
        }
    }

    @Override
    public Optional<String> get(String key) {
        byte[] bytes = ResourceIOUtils.readBytes(getFilePath(key));
        // A null read means there is no such file; bytes are decoded with the platform default
        // charset.
        return bytes == null ? Optional.empty() : Optional.of(new String(bytes));
    }

    @Override
    public boolean exist(String key) {
        return ResourceIOUtils.exist(getFilePath(key));
    }

    @Override
    public Set<String> currentPersistedObjects() {
        // The listed entry names are the keys accepted by get, exist and delete.
        return Arrays.stream(ResourceIOUtils.listEntry(CORPORATE_STYLE_PATH)).map(FineFileEntry::getName).collect(Collectors.toSet());
    }
}
