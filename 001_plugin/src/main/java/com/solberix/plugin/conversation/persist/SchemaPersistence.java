/*
 * Saves and loads subject schema beans as serialized byte files in one resource directory, one
 * file per subject name resolved through getFilePath. A failed write throws
 * PersistObjectException, while a failed or empty read degrades to an empty Optional.
 * currentPersistedObjects scans the directory listing, so callers can enumerate which subjects
 * have a stored schema.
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

public class SchemaPersistence extends AbstractConversationObjectPersistence<SubjectSchemaBean> {

    private static final String SCHEMA_FILE_PATH = "assets/ai/conversation/schema";

    @Override
    public void persist(SubjectSchemaBean object, String name) {
        byte[] serializedSchema = ConversationKryoSerializer.serialize(object);
        // The write runs before the directory path is resolved and logged, so the path log line
        // appears for both successful and failed writes.
        boolean success = ResourceIOUtils.tryWrite(getFilePath(name), serializedSchema);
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
        // A null or empty byte array returns empty before deserialization is attempted.
        if (bytes == null || bytes.length == 0) {
            return Optional.empty();
        }
        try {
            SubjectSchemaBean deserializedSubjectSchemaBean = ConversationKryoSerializer.deserialize(bytes);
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
        // Only entries whose whole name is a UUID or exactly QA_DATA_CENTER_SUBJECT_ID are kept.
        // For example, a file named notes.txt in the directory is skipped, and repeated names
        // collapse into the set.
        return Arrays.stream(ResourceIOUtils.listEntry(SCHEMA_FILE_PATH))
                .map(FineFileEntry::getName)
                .filter(f -> ConversationPersistUtil.isUUID(f) || f.equals("QA_DATA_CENTER_SUBJECT_ID"))
                .collect(Collectors.toSet());
    }
}
