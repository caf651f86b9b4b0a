/*
 * Saves history conversation BIResult JSON objects, one entry per name, and reads them back with a
 * "mapConfig" member renamed to "map". The rename happens only on read, so stored files keep the
 * shape the caller persisted.
 */
package com.solberix.plugin.conversation.persist;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.exception.PersistObjectException;
import com.solberix.plugin.conversation.util.HistoryObjectMapper;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.utils.ResourceIOUtils;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 持久化历史对话BIResult
 */
public class HistoryBIResultPersistence extends AbstractConversationObjectPersistence<JSONObject> {
    private static final String BI_RESULT_FILE_PATH = "assets/ai/conversation/history/biresult";

    @Override
    public void persist(JSONObject object, String name) {
        try {
            // The object is serialized as given; no member is renamed before writing.
            String serializedBIResult = HistoryObjectMapper.writeValueAsString(object);
            boolean success = ResourceIOUtils.tryWrite(getFilePath(name), serializedBIResult);
            if (!success) {
                // This exception is caught by the block below and rethrown inside a
                // RuntimeException, just like serialization errors.
                throw new PersistObjectException("Failed to persist biresult " + name);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getPersistPath() {
        return BI_RESULT_FILE_PATH;
    }

    @Override
    public void delete(String name) {
        ResourceIOUtils.delete(getFilePath(name));
    }

    @Override
    public Optional<JSONObject> get(String name) {
        byte[] bytes = ResourceIOUtils.readBytes(getFilePath(name));
        // A null read means nothing is stored under this name.
        if (bytes == null) {
            return Optional.empty();
        }
        // Parse errors here are not caught and propagate to the caller.
        JSONObject result = JSONObject.parseObject(new String(bytes));
        renameJSONProperty(result);
        return Optional.ofNullable(result);
    }

    @Override
    public boolean exist(String name) {
        return ResourceIOUtils.exist(getFilePath(name));
    }

    @Override
    public Set<String> currentPersistedObjects() {
        return Arrays.stream(ResourceIOUtils.listEntry(BI_RESULT_FILE_PATH)).map(FineFileEntry::getName).collect(Collectors.toSet());
    }

    /**
     * Example: {"mapConfig":{"k":1}} becomes {"map":{"k":1}}. An object without "mapConfig" is
     * left untouched, and an existing "map" member is overwritten.
     */
    private void renameJSONProperty(JSONObject result) {
        if (result == null) {
            return;
        }

        JSONObject mapConfig = result.getJSONObject("mapConfig");
        if (mapConfig != null) {
            result.remove("mapConfig");
            result.put("map", mapConfig);
        }
    }
}
