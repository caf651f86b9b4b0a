/*
 * Persists a subject's word index as several entries in one directory whose names start with the
 * subject id. Reading sorts those entries by their name ending into prefix tries, suffix tries or
 * inverted indexes, plus a META entry read as the total index size. Writing delegates to a
 * strategy chosen by the bean's index type, after a memory check and removal of the subject's
 * existing entries. delete, get and exist all find entries through getAllIndexNames, which rescans
 * the directory listing on every call.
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

public class WordIndexPersistence extends AbstractConversationObjectPersistence<SubjectWordIndexBean> {

    private static final String INDEX_FILE_PATH = "assets/ai/conversation/index";
    /**
     * Both beans are fetched from ConversationContext when the instance is built. For the INDEX
     * constant that happens when ConversationPersistenceManager initializes, so the context must
     * already supply them by then.
     */
    private final ConversationMemoryManager memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);
    private final WordIndexPersistStrategyManager wordIndexPersistStrategyManager = ConversationContext.getBean(WordIndexPersistStrategyManager.class);

    @Override
    public void persist(SubjectWordIndexBean object, String name) {
        // checkExpectedMemory receives the index size with 0.8 and 0.25. When it refuses, the
        // method throws before deleting or writing anything.
        if (!memoryManager.checkExpectedMemory(object.getIndexSize(), 0.8, 0.25)) {
            throw new WordIndexError("Too large index size for serializing");
        }
        // Existing entries for this subject are removed first, because get gathers every entry
        // starting with the id, and tables left from an earlier index would otherwise be merged
        // into the next read.
        delete(name);
        try {
            WordIndexPersistStrategy wordIndexPersistStrategy = wordIndexPersistStrategyManager.getWordIndexPersistStrategy(object.getWordIndexType());
            // name is not passed on, so the strategy works only from the bean and the directory.
            wordIndexPersistStrategy.persistWordIndex(object, INDEX_FILE_PATH);
        } catch (Exception e) {
            // A strategy can fail after writing some tables. Deleting again keeps get from
            // rebuilding an incomplete index from those leftovers.
            delete(name);
            throw new WordIndexError("Failed to put index into cache");
        }
    }

    @Override
    public String getPersistPath() {
        return INDEX_FILE_PATH;
    }

    @Override
    public void delete(String name) {
        FineLoggerFactory.getLogger().info("subject index cache removed, subject id: " + name);
        // With no matching entries the loop does nothing, so deleting a subject that was never
        // stored just logs.
        for (String indexName : getAllIndexNames(name)) {
            ResourceIOUtils.delete(getFilePath(indexName));
        }
    }

    @Override
    public Optional<SubjectWordIndexBean> get(String name) {
        FineLoggerFactory.getLogger().info("get subject index from disk , subject id: " + name);
        List<String> allIndexNames = getAllIndexNames(name);
        List<WordTableTrieBean> deserializedTablePrefixTrieBeans = new ArrayList<>();
        List<WordTableTrieBean> deserializedTableSuffixTrieBeans = new ArrayList<>();
        List<WordTableInvertedIndexBean> deserializedTableInvertedIndexBeans = new ArrayList<>();
        long deserializedIndexSize = 0;
        // Each entry is routed by its name ending, checked in the order inverted index, prefix,
        // suffix, META. An entry matching none of them is read but ignored.
        for (String indexName : allIndexNames) {
            byte[] bytes = ResourceIOUtils.readBytes(getFilePath(indexName));
            if (indexName.endsWith(WordIndexType.INVERTED_INDEX.toString())) {
                deserializedTableInvertedIndexBeans.add(ConversationKryoSerializer.deserialize(bytes));
            } else if (indexName.endsWith(WordIndexType.PREFIX.toString())) {
                deserializedTablePrefixTrieBeans.add(ConversationKryoSerializer.deserialize(bytes));
            } else if (indexName.endsWith(WordIndexType.SUFFIX.toString())) {
                deserializedTableSuffixTrieBeans.add(ConversationKryoSerializer.deserialize(bytes));
            } else if (indexName.endsWith("META")) {
                // META holds the total index size as a Long. If no META entry exists, the size
                // stays 0.
                deserializedIndexSize = ConversationKryoSerializer.<Long>deserialize(bytes);
            }
        }
        return buildSubjectWordIndexBean(name, deserializedTablePrefixTrieBeans, deserializedTableSuffixTrieBeans, deserializedTableInvertedIndexBeans, deserializedIndexSize);
    }

    @Override
    public boolean exist(String name) {
        // True as soon as any listed entry starts with name, even when that entry is only META.
        return !getAllIndexNames(name).isEmpty();
    }

    @Override
    public Set<String> currentPersistedObjects() {
        // Unlike the schema store, this keeps names that merely start with a UUID or the
        // data-center id, because one subject spans several entries with extra endings.
        return Arrays.stream(ResourceIOUtils.listEntry(INDEX_FILE_PATH))
                .map(FineFileEntry::getName)
                .filter(f -> ConversationPersistUtil.isUUIDPrefix(f) || f.startsWith("QA_DATA_CENTER_SUBJECT_ID"))
                .collect(Collectors.toSet());
    }

    /**
     * Filters the freshly listed directory by name prefix. The result is empty when nothing starts
     * with name.
     */
    private List<String> getAllIndexNames(String name) {
        return currentPersistedObjects().stream()
                .filter(
                        index -> index.startsWith(name)
                )
                .collect(Collectors.toList());
    }

    private Optional<SubjectWordIndexBean> buildSubjectWordIndexBean(String subjectId, List<WordTableTrieBean> prefixTries, List<WordTableTrieBean> suffixTries,
                                                                     List<WordTableInvertedIndexBean> invertedIndexes, long indexSize) {
        // A subject whose only entry is META is reported as absent.
        if (prefixTries.isEmpty() && suffixTries.isEmpty() && invertedIndexes.isEmpty()) {
            return Optional.empty();
        }
        // The type is not stored but inferred: any inverted index gives INVERTED_INDEX, otherwise
        // the tries give PREFIX_SUFFIX.
        WordIndexType wordIndexType = invertedIndexes.isEmpty() ? WordIndexType.PREFIX_SUFFIX : WordIndexType.INVERTED_INDEX;
        return Optional.of(new SubjectWordIndexBean(subjectId, wordIndexType, prefixTries, suffixTries, invertedIndexes, indexSize));
    }
}
