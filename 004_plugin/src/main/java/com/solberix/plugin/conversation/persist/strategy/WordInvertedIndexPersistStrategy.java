/*
 * Writes a subject's inverted index as one serialized file per table, then the shared metadata
 * file, and logs the total serialized size. Each table bean is serialized with Kryo, its byte
 * length is added to a running sum, and it is written under a name built from the subject id, the
 * table id and the inverted-index type.
 */
package com.solberix.plugin.conversation.persist.strategy;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableInvertedIndexBean;
import com.solberix.plugin.conversation.exception.PersistObjectException;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.util.ConversationKryoSerializer;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;

import java.io.File;
import java.util.List;

public class WordInvertedIndexPersistStrategy extends WordAbstractIndexPersistStrategy {
    @Override
    public void persistWordIndex(SubjectWordIndexBean subjectWordIndexBean, String filePath) {
        long sumOfSerializedIndexes = 0;
        List<WordTableInvertedIndexBean> wordTableInvertedIndexBeans = subjectWordIndexBean.getTableInvertedIndexBeans();
        for (WordTableInvertedIndexBean wordTableInvertedIndexBean : wordTableInvertedIndexBeans) {
            byte[] serializedTableInvertedIndexBytes = ConversationKryoSerializer.serialize(wordTableInvertedIndexBean);
            long serializedTableInvertedIndexSize = serializedTableInvertedIndexBytes.length;
            sumOfSerializedIndexes += serializedTableInvertedIndexSize;
            // A failed write stops the loop with a PersistObjectException, so later tables and the
            // metadata file are not written in that call.
            boolean success = ResourceIOUtils.tryWrite(getIndexPath(filePath, subjectWordIndexBean.getSubjectId(), wordTableInvertedIndexBean.getTableId()), serializedTableInvertedIndexBytes);
            if (!success) {
                throw new PersistObjectException("persist index failed: " + ResourceIOUtils.getRealPath(filePath));
            }
        }
        persistMetaData(subjectWordIndexBean, filePath);

        // The sum covers the table files only, not the metadata; 2,500,000 bytes logs as 2.5 MB.
        FineLoggerFactory.getLogger().info("Subject index size after serializing is : " + (double) sumOfSerializedIndexes / 1e6 + " MB");
    }


    private String getIndexPath(String filePath, String name, String tableId) {
        // For example, directory "/idx", subject "s1" and table "t1" give "/idx/s1_t1_" followed
        // by the string form of INVERTED_INDEX.
        return filePath + File.separator + name + "_" + tableId + "_" + WordIndexType.INVERTED_INDEX;
    }
}
