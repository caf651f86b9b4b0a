/*
 * Persists a subject's word index as several files in the index folder, each named with the
 * subject id as prefix and a type suffix, plus a META file holding the index size. Writing is
 * delegated to a WordIndexPersistStrategy chosen by index type. Reading collects every file whose
 * name starts with the key, sorts them by suffix into prefix tries, suffix tries and inverted
 * indexes, and rebuilds the bean. delete and exist use the same prefix lookup, so every operation
 * depends on file names beginning with the subject id.
 */
package com.solberix.plugin.conversation.persist;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableInvertedIndexBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableTrieBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.word.WordIndexError;
import com.solberix.plugin.conversation.persist.strategy.WordIndexPersistStrategy;
import com.solberix.plugin.conversation.persist.strategy.WordIndexPersistStrategyManager;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.util.ConversationKryoSerializer;
import com.solberix.plugin.conversation.util.ConversationPersistUtil;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 文件路径  src/assets/ai/conversation/index/
 * 1. 索引内容文件以{subjectId}开头、以索引类型名结尾, 类型名可参见 WordIndexType
 * 2. 索引元数据文件以{subjectId}开头、以META结尾
 */
public class WordIndexPersistence extends AbstractConversationObjectPersistence<SubjectWordIndexBean> {

    private static final String INDEX_FILE_PATH = "assets/ai/conversation/index";
    private final ConversationMemoryManager memoryManager;
    private final WordIndexPersistStrategyManager wordIndexPersistStrategyManager;

    /**
     * Both collaborators come from ConversationContext at construction, so the context must
     * already hold these beans when this class is created.
     */
    public WordIndexPersistence() {
        this.memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);
        this.wordIndexPersistStrategyManager = ConversationContext.getBean(WordIndexPersistStrategyManager.class);
    }

    @Override
    public void persist(SubjectWordIndexBean indexBean, String key) {
        // Refuses to serialize when the memory manager reports too little room for an index of
        // this size; the two ratios are passed unchanged to checkExpectedMemory.
        if (!memoryManager.checkExpectedMemory(indexBean.getIndexSize(), 0.8, .25)) {
            throw new WordIndexError("Too large index size for serializing");
        }
        // Old files for the key are removed first, so stale files of another type, such as tries
        // left behind after switching to an inverted index, do not mix with new ones on read.
        this.delete(key);
        try {
            WordIndexPersistStrategy wordIndexPersistStrategy = wordIndexPersistStrategyManager.getWordIndexPersistStrategy(indexBean.getWordIndexType());
            // The strategy receives only the folder and names the files itself from the bean, so
            // the key must be the subject id prefix those names use for delete and get to find
            // them.
            wordIndexPersistStrategy.persistWordIndex(indexBean, INDEX_FILE_PATH);
        } catch (Exception e) {
            // On any failure the partly written files are removed, so a later get does not
            // assemble an incomplete index.
            this.delete(key);
            throw new WordIndexError("Failed to put index into cache");
        }
    }


    @Override
    public String getPersistPath() {
        return INDEX_FILE_PATH;
    }

    @Override
    public void delete(String key) {
        FineLoggerFactory.getLogger().info("subject index cache removed, subject id: " + key);
        // Matches by prefix, so every file whose name starts with key is removed, META included.
        for (String indexKey : getAllIndexNames(key)) {
            ResourceIOUtils.delete(getFilePath(indexKey));
        }
    }

    @Override
    public Optional<SubjectWordIndexBean> get(String key) {
        // The listing comes from an unordered set, so the order of tables within each list is not
        // fixed between runs.
        List<String> indexKeys = getAllIndexNames(key);
        List<WordTableTrieBean> deserializedTablePrefixTrieBeans = new ArrayList<>();
        List<WordTableTrieBean> deserializedTableSuffixTrieBeans = new ArrayList<>();
        List<WordTableInvertedIndexBean> deserializedTableInvertedIndexBeans = new ArrayList<>();
        long deserializedIndexSize = 0;
        // 遍历读取索引内容
        for (String indexKey : indexKeys) {
            byte[] bytes = ResourceIOUtils.readBytes(getFilePath(indexKey));
            // The type is taken only from the file name suffix; a name matching none of the four
            // endings is skipped.
            if (indexKey.endsWith(WordIndexType.INVERTED_INDEX.toString())) {
                // 倒排索引需要在此处反序列化，负责无法区分该字节数据类型
                deserializedTableInvertedIndexBeans.add(ConversationKryoSerializer.deserialize(bytes));
            } else if (indexKey.endsWith(WordIndexType.PREFIX.toString())) {
                deserializedTablePrefixTrieBeans.add(ConversationKryoSerializer.deserialize(bytes));
            } else if (indexKey.endsWith(WordIndexType.SUFFIX.toString())) {
                deserializedTableSuffixTrieBeans.add(ConversationKryoSerializer.deserialize(bytes));
            } else if (indexKey.endsWith("META")) {
                // META holds the index size as a long; without a META file the size stays 0.
                deserializedIndexSize = ConversationKryoSerializer.deserialize(bytes);
            }
        }
        return buildSubjectWordIndexBean(key, deserializedTablePrefixTrieBeans, deserializedTableSuffixTrieBeans, deserializedTableInvertedIndexBeans, deserializedIndexSize);
    }

    private Optional<SubjectWordIndexBean> buildSubjectWordIndexBean(String key, List<WordTableTrieBean> deserializedTablePrefixTrieBeans,
                                                                     List<WordTableTrieBean> deserializedTableSuffixTrieBeans,
                                                                     List<WordTableInvertedIndexBean> deserializedTableInvertedIndexBeans,
                                                                     long deserializedIndexSize) {
        // A lone META file yields empty, since only content files count here.
        if (deserializedTablePrefixTrieBeans.isEmpty() && deserializedTableSuffixTrieBeans.isEmpty() && deserializedTableInvertedIndexBeans.isEmpty()) {
            return Optional.empty();
        }

        // Any inverted index file makes the whole bean INVERTED_INDEX. Otherwise it is
        // PREFIX_SUFFIX, even if only one of the two trie lists has entries.
        WordIndexType wordIndexType = deserializedTableInvertedIndexBeans.isEmpty() ? WordIndexType.PREFIX_SUFFIX : WordIndexType.INVERTED_INDEX;

        SubjectWordIndexBean subjectWordIndexBean = new SubjectWordIndexBean(key, wordIndexType, deserializedTablePrefixTrieBeans,
                deserializedTableSuffixTrieBeans, deserializedTableInvertedIndexBeans, deserializedIndexSize);
        return Optional.of(subjectWordIndexBean);
    }

    @Override
    public boolean exist(String key) {
        // True as soon as any file starts with key, even a lone META file for which get returns
        // empty.
        return !getAllIndexNames(key).isEmpty();
    }

    @Override
    public Set<String> currentPersistedObjects() {
        // Returns file names rather than subject ids, so one subject appears several times with
        // different suffixes. The filter keeps names that start with a UUID or with
        // QA_DATA_CENTER_SUBJECT_ID.
        return Arrays.stream(ResourceIOUtils.listEntry(INDEX_FILE_PATH)).map(FineFileEntry::getName)
                .filter(s -> ConversationPersistUtil.isUUIDPrefix(s) || s.startsWith("QA_DATA_CENTER_SUBJECT_ID")).collect(Collectors.toSet());
    }

    private List<String> getAllIndexNames(String subjectId) {
        // Lists the folder again on every call, so delete, get and exist each do a full listing.
        return currentPersistedObjects().stream().filter(s -> s.startsWith(subjectId)).collect(Collectors.toList());
    }
}
