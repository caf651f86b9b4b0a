/*
 * Writes both the prefix and the suffix tries of a subject, each table to its own Kryo-serialized
 * file, then a single metadata file, and logs one combined size. All prefix tables are written
 * before any suffix table, and the index type passed to the path builder keeps a table's two files
 * apart.
 */
package com.solberix.plugin.conversation.persist.strategy;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableTrieBean;
import com.solberix.plugin.conversation.exception.PersistObjectException;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.util.ConversationKryoSerializer;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;

import java.io.File;

public class WordPrefixSuffixPersistStrategy extends WordAbstractIndexPersistStrategy {
    @Override
    public void persistWordIndex(SubjectWordIndexBean subjectWordIndexBean, String filePath) {
        long sumOfSerializedIndexes = 0;
        for (WordTableTrieBean wordTableTrieBean : subjectWordIndexBean.getTablePrefixTrieBeans()) {
            byte[] serializedTableTrieIndexBytes = ConversationKryoSerializer.serialize(wordTableTrieBean);
            sumOfSerializedIndexes += serializedTableTrieIndexBytes.length;
            // For subject "s1" and table "t1", this loop writes "s1_t1_" plus the PREFIX string
            // inside the directory, and the next loop writes the SUFFIX counterpart.
            boolean success = ResourceIOUtils.tryWrite(getIndexPath(filePath, subjectWordIndexBean.getSubjectId(), wordTableTrieBean.getTableId(), WordIndexType.PREFIX), serializedTableTrieIndexBytes);
            if (!success) {
                throw new PersistObjectException("persist index failed: " + ResourceIOUtils.getRealPath(filePath));
            }
        }

        for (WordTableTrieBean wordTableTrieBean : subjectWordIndexBean.getTableSuffixTrieBeans()) {
            byte[] serializedTableTrieIndexBytes = ConversationKryoSerializer.serialize(wordTableTrieBean);
            sumOfSerializedIndexes += serializedTableTrieIndexBytes.length;
            boolean success = ResourceIOUtils.tryWrite(getIndexPath(filePath, subjectWordIndexBean.getSubjectId(), wordTableTrieBean.getTableId(), WordIndexType.SUFFIX), serializedTableTrieIndexBytes);
            // A failed write in either loop throws before the metadata is written, leaving the
            // table files already written in place.
            if (!success) {
                throw new PersistObjectException("persist index failed: " + ResourceIOUtils.getRealPath(filePath));
            }
        }

        persistMetaData(subjectWordIndexBean, filePath);

        // The logged figure adds prefix and suffix bytes together and excludes the metadata file.
        FineLoggerFactory.getLogger().info("Subject index size after serializing is : " + (double) sumOfSerializedIndexes / 1e6 + " MB");
    }

    private String getIndexPath(String filePath, String name, String tableId, WordIndexType type) {
        // Same naming as the single-type strategies, except that the caller supplies the type
        // instead of it being fixed.
        return filePath + File.separator + name + "_" + tableId + "_" + type.toString();
    }
}
