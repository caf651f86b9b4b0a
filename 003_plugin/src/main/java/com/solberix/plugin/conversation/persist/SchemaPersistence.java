/*
 * Stores SubjectSchemaBean objects as bytes produced by ConversationKryoSerializer, one entry per
 * name under the schema directory, and restores them by deserializing and casting back. Reads
 * treat missing, empty or undeserializable data as absent and log deserialization errors. Writes
 * log the resolved directory path and throw on failure. Listing keeps only names accepted by
 * ConversationPersistUtil.isUUID or equal to QA_DATA_CENTER_SUBJECT_ID, so other files in the
 * directory are not reported.
 */
package com.solberix.plugin.conversation.persist;

import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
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
 * 持久化SubjectSchemaBean实现类，包括骨骼图和关联列
 */
public class SchemaPersistence extends AbstractConversationObjectPersistence<SubjectSchemaBean> {
    private static final String SCHEMA_FILE_PATH = "assets/ai/conversation/schema";

    @Override
    public void persist(SubjectSchemaBean object, String name) {
        // The schema is turned into bytes, so the byte-array form of tryWrite is used.
        byte[] serializedSchema = ConversationKryoSerializer.serialize(object);
        boolean success = ResourceIOUtils.tryWrite(getFilePath(name), serializedSchema);
        // The logged path is the real path of the whole schema directory, not of this entry's
        // file. It is logged before success is checked, so it also appears for failed writes.
        String realPath = ResourceIOUtils.getRealPath(SCHEMA_FILE_PATH);
        FineLoggerFactory.getLogger().info("persist schema path: " + realPath);
        if (!success) {
            throw new PersistObjectException("persist schema failed: " + realPath);
        }
    }

    @Override
    public String getPersistPath() {
        return SCHEMA_FILE_PATH;
    }

    @Override
    public void delete(String name) {
        ResourceIOUtils.delete(getFilePath(name));
    }

    @Override
    public Optional<SubjectSchemaBean> get(String name) {
        FineLoggerFactory.getLogger().info("get schema from disk:" + name);
        byte[] bytes = ResourceIOUtils.readBytes(getFilePath(name));
        // Empty data is treated as absent too, so deserialization never runs on zero bytes.
        if (bytes == null || bytes.length == 0) {
            return Optional.empty();
        }
        try {
            // The cast only succeeds if the stored bytes deserialize to a SubjectSchemaBean. Any
            // other type throws ClassCastException, which the catch below logs and reports as
            // empty.
            SubjectSchemaBean deserializedSubjectSchemaBean =
                    (SubjectSchemaBean) ConversationKryoSerializer.deserialize(bytes);
            return Optional.ofNullable(deserializedSubjectSchemaBean);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get schema failed", e);
            return Optional.empty();
        }

    }

    @Override
    public boolean exist(String name) {
        return ResourceIOUtils.exist(getFilePath(name));
    }

    @Override
    public Set<String> currentPersistedObjects() {
        // The filter drops entries whose names fail both checks, so currentPersistedObjects can
        // return fewer names than the directory holds.
        return Arrays.stream(ResourceIOUtils.listEntry(SCHEMA_FILE_PATH))
                .map(FineFileEntry::getName).filter(f -> ConversationPersistUtil.isUUID(f) || f.equals("QA_DATA_CENTER_SUBJECT_ID"))
                .collect(Collectors.toSet());
    }
}
