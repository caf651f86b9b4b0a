/*
 * Shared base for the word index strategies, which writes the subject's serialized index size as a
 * separate metadata file beside the per-table index files.
 */
package com.solberix.plugin.conversation.persist.strategy;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.exception.PersistObjectException;
import com.solberix.plugin.conversation.util.ConversationKryoSerializer;
import com.fr.io.utils.ResourceIOUtils;

import java.io.File;

public abstract class WordAbstractIndexPersistStrategy implements WordIndexPersistStrategy {
    protected void persistMetaData(SubjectWordIndexBean subjectWordIndexBean, String filePath) {
        byte[] serializedIndexSizeBytes = ConversationKryoSerializer.serialize(subjectWordIndexBean.getIndexSize());
        // The file name comes from the subject id alone, e.g. directory "/idx" and subject "s1"
        // give "/idx/s1_META" with a Unix separator; a false result from tryWrite becomes a
        // PersistObjectException naming the directory rather than the file.
        boolean success = ResourceIOUtils.tryWrite(getIndexMetaDataPath(filePath, subjectWordIndexBean.getSubjectId()), serializedIndexSizeBytes);
        if (!success) {
            throw new PersistObjectException("persist index meta data failed: " + ResourceIOUtils.getRealPath(filePath));
        }
    }

    protected String getIndexMetaDataPath(String filePath, String name) {
        return filePath + File.separator + name + "_META";
    }
}
