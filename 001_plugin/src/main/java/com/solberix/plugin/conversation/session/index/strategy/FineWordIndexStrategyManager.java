/*
 * Maps each WordIndexType to a build strategy and, when DEFAULT is requested, picks a concrete
 * type from the subject schema's estimated size and the memory currently available. The strategy
 * instances are created once in the constructor and shared by every call. Selection first runs the
 * memory checker's limit check, then compares the schema size times 50 and times 12.5 against free
 * memory, and throws WordIndexHighLoadError when neither fits.
 */
package com.solberix.plugin.conversation.session.index.strategy;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.word.WordIndexHighLoadError;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryChecker;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.util.ConversationMemoryEstimator;
import com.fr.log.FineLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Fine Word Index strategy manager.
 */
@AutoBind
public class FineWordIndexStrategyManager implements WordIndexStrategyManager {

    /**
     * Filled only in the constructor. A type that was never put here gets null from the lookup.
     */
    private final Map<WordIndexType, WordIndexBuildStrategy> BUILD_STRATEGY_MAPPER = new HashMap<>();
    private final ConversationMemoryManager memoryManager;
    private final ConversationMemoryChecker memoryChecker;

    {
        memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);
        memoryChecker = ConversationContext.getBean(ConversationMemoryChecker.class);
    }

    public FineWordIndexStrategyManager() {
        BUILD_STRATEGY_MAPPER.put(WordIndexType.DEFAULT, new WordInvertedIndexBuildStrategy());
        BUILD_STRATEGY_MAPPER.put(WordIndexType.PREFIX, new WordPrefixTrieBuildStrategy());
        BUILD_STRATEGY_MAPPER.put(WordIndexType.SUFFIX, new WordSuffixTrieBuildStrategy());
        BUILD_STRATEGY_MAPPER.put(WordIndexType.PREFIX_SUFFIX, new WordPrefixSuffixTrieBuildStrategy());
        BUILD_STRATEGY_MAPPER.put(WordIndexType.INVERTED_INDEX, new WordInvertedIndexBuildStrategy());
    }

    /**
     * Get the word index build strategy
     *
     * @param subjectSchemaBean Subject schema bean
     * @param strategyType      Recommend word index strategy
     * @return WordIndexBuildStrategy
     */
    @Override
    public WordIndexBuildStrategy getWordIndexBuildAndDegradeStrategy(SubjectSchemaBean subjectSchemaBean, WordIndexType strategyType, boolean isSpecificSubject) {
        // DEFAULT is always replaced by a recommendation, so the DEFAULT entry is never returned
        // here. Any other type is looked up as given.
        if (strategyType.equals(WordIndexType.DEFAULT)) {
            strategyType = recommendWordIndexType(subjectSchemaBean, isSpecificSubject);
        }
        return BUILD_STRATEGY_MAPPER.get(strategyType);
    }

    /**
     * Recommend the word index type based on the subject schema size and the available memory.
     */
    private WordIndexType recommendWordIndexType(SubjectSchemaBean schemaBean, boolean isSpecificSubject) {
        // 指定主题时使用更大的内存系数
        double totalMemoryFactor = isSpecificSubject ? 0.9 : 0.8;
        // The limit check runs before available memory is read. The factor is 0.9 for a specific
        // subject and 0.8 otherwise, and it is passed to getAvailableMemory.
        memoryChecker.checkMemoryLimit();
        long restrictedFreeMemory = memoryManager.getAvailableMemory(totalMemoryFactor);
        long schemaSize = ConversationMemoryEstimator.calculateObjectSize(schemaBean);

        FineLoggerFactory.getLogger().info("Size of available memory is: " + restrictedFreeMemory / 1E6 + " MB");
        FineLoggerFactory.getLogger().info("Size of subject schema is: " + (schemaSize / 1E6) + " MB");

        // 首先检查全量索引可行性
        if (schemaSize * 50 < restrictedFreeMemory) {
            // For a 10 MB schema with 600 MB free, 500 MB is less than 600 MB, so the full
            // inverted index is chosen. With 200 MB free, 500 fails but 125 MB is less than 200
            // MB, so prefix and suffix tries are chosen. With 100 MB free both tests fail, and the
            // error carries 125 MB and the free amount.
            return WordIndexType.INVERTED_INDEX;
        } else if (schemaSize * 12.5 < restrictedFreeMemory) {
            FineLoggerFactory.getLogger().info("Switch to build prefix and suffix trie index");
            return WordIndexType.PREFIX_SUFFIX;
        } else {
            throw new WordIndexHighLoadError(schemaSize * 12.5, restrictedFreeMemory);
        }
    }
}
