/*
 * Persists subject schemas as Kryo-serialized bytes, one file per key under the schema folder. get
 * turns missing, empty or undeserializable files into an empty Optional. The listing reports only
 * names shaped like a UUID or equal to QA_DATA_CENTER_SUBJECT_ID.
 */
package com.solberix.plugin.conversation.persist;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.exception.PersistObjectException;
import com.solberix.plugin.conversation.util.ConversationKryoSerializer;
import com.solberix.plugin.conversation.util.ConversationPersistUtil;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 持久化路径：  src/assets/ai/conversation/schema
 * 文件格式：数据集ID
 */
public class SchemaPersistence extends AbstractConversationObjectPersistence<SubjectSchemaBean> {

    private static final String SCHEMA_FILE_PATH = "assets/ai/conversation/schema";

    @Override
    public void persist(SubjectSchemaBean subjectSchema, String key) {
        byte[] bytes = ConversationKryoSerializer.serialize(subjectSchema);
        boolean result = ResourceIOUtils.tryWrite(getFilePath(key), bytes);
        // The path that is logged and reported is the real path of the schema folder, not of the
        // written file, so messages name only the folder.
        String schemaFilePath = ResourceIOUtils.getRealPath(SCHEMA_FILE_PATH);
        FineLoggerFactory.getLogger().info("persist schema path: " + schemaFilePath);
        if (!result) {
            throw new PersistObjectException("persist schema failed: " + schemaFilePath);
        }

    }

    @Override
    public String getPersistPath() {
        return SCHEMA_FILE_PATH;
    }

    @Override
    public void delete(String key) {
        ResourceIOUtils.delete(getFilePath(key));
    }

    @Override
    public Optional<SubjectSchemaBean> get(String key) {
        byte[] bytes = ResourceIOUtils.readBytes(getFilePath(key));
        // A zero-length file counts as absent, the same as a missing one.
        if (bytes == null || bytes.length == 0) {
            return Optional.empty();
        }
        try {
            SubjectSchemaBean deserialize = ConversationKryoSerializer.deserialize(bytes);
            return Optional.ofNullable(deserialize);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get schema failed", e);
            return Optional.empty();
        }
    }

    @Override
    public boolean exist(String key) {
        return ResourceIOUtils.exist(getFilePath(key));
    }

    @Override
    public Set<String> currentPersistedObjects() {
        // Other names are filtered out, so a key that is neither a UUID nor
        // QA_DATA_CENTER_SUBJECT_ID is not listed, even though get and exist still find it.
        return Arrays.stream(ResourceIOUtils.listEntry(SCHEMA_FILE_PATH)).map(FineFileEntry::getName)
                .filter(s -> ConversationPersistUtil.isUUID(s) || s.equals("QA_DATA_CENTER_SUBJECT_ID")).collect(Collectors.toSet());
    }
}
