package com.solberix.plugin.conversation.util;

import com.fr.third.fasterxml.jackson.core.type.TypeReference;

/**
 * Writes the objects of the session history (sentences, reports, round results, snapshots) to
 * JSON text for storage and reads them back. It uses the conversation mapper's settings, so the
 * stored models read back to their own classes. Jackson errors are rethrown unchecked.
 */
public class HistoryObjectMapper {

    private HistoryObjectMapper() {
    }

    public static String writeValueAsString(Object value) {
        return ConversationMapper.write(value);
    }

    public static String writeList(Object list, Class<?> elementClass) {
        return ConversationMapper.writeList(list, elementClass);
    }

    public static <T> T read(String json, Class<T> valueClass) {
        return ConversationMapper.read(json, valueClass);
    }

    /**
     * Takes the host's TypeReference, as the history beans use it; the target type is read from it.
     */
    public static <T> T readList(String json, TypeReference<T> type) {
        return ConversationMapper.read(json, type.getType());
    }
}
