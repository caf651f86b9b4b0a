/*
 * Stores a data-center subject field relation as bytes from ConversationKryoSerializer under one
 * fixed resource directory, with the file location for a name coming from getFilePath. persist and
 * delete turn a false result from ResourceIOUtils into a PersistObjectException. get turns missing
 * or unreadable data into an empty Optional. exist checks the file itself, while the set of
 * persisted names is a constant rather than a scan of the directory.
 */
package com.solberix.plugin.conversation.persist;

import com.solberix.plugin.conversation.bean.dc.relation.DCSubjectFieldRelation;
import com.solberix.plugin.conversation.exception.PersistObjectException;
import com.solberix.plugin.conversation.util.ConversationKryoSerializer;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public class FieldRelationPersistence extends AbstractConversationObjectPersistence<DCSubjectFieldRelation> {

    private static final String FIELD_RELATION_FILE_PATH = "assets/ai/conversation/field/relation";

    @Override
    public void persist(DCSubjectFieldRelation object, String name) {
        byte[] serializedSchema = ConversationKryoSerializer.serialize(object);
        // realPath is resolved from the directory constant, so the log lines and the exception
        // message show the directory, not the file written for name.
        String realPath = ResourceIOUtils.getRealPath(FIELD_RELATION_FILE_PATH);
        FineLoggerFactory.getLogger().info("persist field relation path: " + realPath);
        // tryWrite reports failure only through its boolean, and the else branch turns that into
        // an exception so callers cannot miss a failed write.
        boolean success = ResourceIOUtils.tryWrite(getFilePath(name), serializedSchema);
        if (success) {
            FineLoggerFactory.getLogger().info("persist field relation success: " + realPath);
        } else {
            throw new PersistObjectException("persist field relation failed: " + realPath);
        }
    }

    @Override
    public String getPersistPath() {
        return FIELD_RELATION_FILE_PATH;
    }

    @Override
    public void delete(String name) {
        String realPath = ResourceIOUtils.getRealPath(FIELD_RELATION_FILE_PATH);
        boolean success = ResourceIOUtils.delete(getFilePath(name));
        if (success) {
            FineLoggerFactory.getLogger().info("delete field relation success: " + realPath);
        } else {
            throw new PersistObjectException("delete field relation failed: " + realPath);
        }
    }

    @Override
    public Optional<DCSubjectFieldRelation> get(String name) {
        byte[] bytes = ResourceIOUtils.readBytes(getFilePath(name));
        // A null or zero-length byte array returns empty without calling the deserializer.
        if (bytes == null || bytes.length == 0) {
            return Optional.empty();
        }
        try {
            DCSubjectFieldRelation deserializedSubjectSchemaBean = ConversationKryoSerializer.deserialize(bytes);
            return Optional.ofNullable(deserializedSubjectSchemaBean);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get field relation failed", e);
            return Optional.empty();
        }
    }

    @Override
    public boolean exist(String name) {
        return ResourceIOUtils.exist(getFilePath(name));
    }

    @Override
    public Set<String> currentPersistedObjects() {
        // The returned set is fixed and ignores the disk, so it holds this single id even before
        // anything has been persisted.
        return Collections.singleton("QA_DATA_CENTER_SUBJECT_ID");
    }
}
