/*
 * Writes a subject's suffix tries, one Kryo-serialized file per table, followed by the metadata
 * file from the base class, and logs their summed size.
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
import java.util.List;

public class WordSuffixPersistStrategy extends WordAbstractIndexPersistStrategy{
    @Override
    public void persistWordIndex(SubjectWordIndexBean subjectWordIndexBean, String filePath) {
        // Reads the suffix trie list; an empty list writes no table files but still writes the
        // metadata and logs 0.0 MB.
        List<WordTableTrieBean> wordTableTrieBeans = subjectWordIndexBean.getTableSuffixTrieBeans();
        long sumOfSerializedIndexes = 0;
        for (WordTableTrieBean wordTableTrieBean : wordTableTrieBeans) {
            byte[] serializedTableTrieIndexBytes = ConversationKryoSerializer.serialize(wordTableTrieBean);
            sumOfSerializedIndexes += serializedTableTrieIndexBytes.length;
            // A failed write throws PersistObjectException with the directory's real path, so the
            // metadata file for this call is not written.
            boolean success = ResourceIOUtils.tryWrite(getIndexPath(filePath, subjectWordIndexBean.getSubjectId(), wordTableTrieBean.getTableId()), serializedTableTrieIndexBytes);
            if (!success) {
                throw new PersistObjectException("persist index failed: " + ResourceIOUtils.getRealPath(filePath));
            }
        }
        persistMetaData(subjectWordIndexBean, filePath);

        FineLoggerFactory.getLogger().info("Subject index size after serializing is : " + (double) sumOfSerializedIndexes / 1e6 + " MB");
    }


    private String getIndexPath(String filePath, String name, String tableId) {
        // For example, directory "/idx", subject "s1" and table "t1" yield "/idx/s1_t1_" plus the
        // SUFFIX string, using the platform separator.
        return filePath + File.separator + name + "_" + tableId + "_" + WordIndexType.SUFFIX;
    }
}
