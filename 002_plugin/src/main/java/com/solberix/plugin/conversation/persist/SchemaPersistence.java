/*
 * Stores SubjectSchemaBean objects as Kryo-serialized byte files under a fixed resource folder,
 * one file per name, with file paths built from the name by the inherited getFilePath. persist
 * writes and throws PersistObjectException when the write is not done. get turns missing, empty or
 * undeserializable data into an empty Optional instead of an error. currentPersistedObjects lists
 * the folder entries whose names look like a UUID or equal one fixed subject id.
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

public class SchemaPersistence extends AbstractConversationObjectPersistence<SubjectSchemaBean> {
    private static final String SCHEMA_FILE_PATH = "assets/ai/conversation/schema";

    @Override
    public void persist(SubjectSchemaBean object, String name) {
        byte[] serializedSchema = ConversationKryoSerializer.serialize(object);
        boolean success = ResourceIOUtils.tryWrite(getFilePath(name), serializedSchema);
        // The path logged and put in the exception is the real path of the whole schema folder,
        // not of the file just written.
        String realPath = ResourceIOUtils.getRealPath(SCHEMA_FILE_PATH);
        FineLoggerFactory.getLogger().info("persist schema path: " + realPath);
        // Logging happens before this check, so a failed write is still logged as a persist
        // attempt before the exception.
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
        // A null or zero-length read means nothing usable is stored under this name, so
        // deserialization is not attempted.
        if (bytes == null || bytes.length == 0) {
            return Optional.empty();
        }
        // Deserialization errors, and a ClassCastException if the bytes hold another type, are
        // logged and swallowed, so callers see a bad file the same as a missing one.
        try {
            SubjectSchemaBean deserializedSubjectSchemaBean = (SubjectSchemaBean) ConversationKryoSerializer.deserialize(bytes);
            // ofNullable also covers the deserializer returning null.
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
        // Only entry names are read. Any other file in the folder is ignored, so only UUID-shaped
        // names and the literal DORA_METRIC_SET_SUBJECT_ID count as persisted schemas.
        return Arrays.stream(ResourceIOUtils.listEntry(SCHEMA_FILE_PATH))
                .map(FineFileEntry::getName)
                .filter(f -> ConversationPersistUtil.isUUID(f) || f.equals("DORA_METRIC_SET_SUBJECT_ID"))
                .collect(Collectors.toSet());
    }
}
