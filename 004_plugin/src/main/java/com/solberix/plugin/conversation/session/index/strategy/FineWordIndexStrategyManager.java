/*
 * Picks the word-index build strategy for a subject. A DEFAULT request is turned into a concrete
 * type using a memory estimate, and any other type goes straight to a fixed lookup table. The
 * constructor fills that table once and resolves the memory manager from ConversationContext, so
 * that bean must be available when this manager is created. recommendWordIndexType is the only
 * place that reads available memory or measures the schema.
 */
package com.solberix.plugin.conversation.session.index.strategy;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.word.WordIndexHighLoadError;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.util.ConversationMemoryEstimator;
import com.fr.log.FineLoggerFactory;

import java.util.HashMap;
import java.util.Map;

@AutoBind
public class FineWordIndexStrategyManager implements WordIndexStrategyManager {

    /**
     * Type-to-strategy table, filled only in the constructor; DEFAULT and INVERTED_INDEX each get
     * their own WordInvertedIndexBuildStrategy instance.
     */
    private final Map<WordIndexType, WordIndexBuildStrategy> BUILD_STRATEGY_MAPPER = new HashMap<>();

    private final ConversationMemoryManager memoryManager;

    public FineWordIndexStrategyManager() {
        this.memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);
        BUILD_STRATEGY_MAPPER.put(WordIndexType.DEFAULT, new WordInvertedIndexBuildStrategy());
        BUILD_STRATEGY_MAPPER.put(WordIndexType.PREFIX, new WordPrefixTrieBuildStrategy());
        BUILD_STRATEGY_MAPPER.put(WordIndexType.SUFFIX, new WordSuffixTrieBuildStrategy());
        BUILD_STRATEGY_MAPPER.put(WordIndexType.PREFIX_SUFFIX, new WordPrefixSuffixTrieBuildStrategy());
        BUILD_STRATEGY_MAPPER.put(WordIndexType.INVERTED_INDEX, new WordInvertedIndexBuildStrategy());
    }

    @Override
    public WordIndexBuildStrategy getWordIndexBuildAndDegradeStrategy(SubjectSchemaBean subjectSchemaBean,
                                                                      WordIndexType strategyType,
                                                                      boolean isSpecificSubject) {
        //资源预估模块
        if (strategyType.equals(WordIndexType.DEFAULT)) {
            // Only DEFAULT is resolved by measurement, giving INVERTED_INDEX or PREFIX_SUFFIX, or
            // a WordIndexHighLoadError before any lookup; a null strategyType fails on the equals
            // call above.
            strategyType = recommendWordIndexType(subjectSchemaBean, isSpecificSubject);
        }
        // HashMap.get returns null for any type not put in the constructor.
        return BUILD_STRATEGY_MAPPER.get(strategyType);
    }


    /**
     * 推荐进行前后缀树构建的方式，默认
     *
     * @param schemaBean
     * @return
     */
    private WordIndexType recommendWordIndexType(SubjectSchemaBean schemaBean, boolean isSpecificSubject) {
        //指定主题时允许使用更大比例的可用内存
        double totalMemoryFactor = isSpecificSubject ? 0.9 : 0.8;
        long restrictedFreeMemory = memoryManager.getAvailableMemory(totalMemoryFactor);
        long schemaSize = ConversationMemoryEstimator.calculateObjectSize(schemaBean);
        FineLoggerFactory.getLogger().info("Size of available memory is: " + restrictedFreeMemory / 1000000d + " MB");
        FineLoggerFactory.getLogger().info("Size of subject schema is: " + schemaSize / 1000000d + " MB");
        // The inverted index needs free memory above 50 times the schema size, and the tries need
        // more than 12.5 times. For a 10 MB schema: 600 MB free gives INVERTED_INDEX; 300 MB gives
        // PREFIX_SUFFIX, since 125 < 300 but 500 is not; 100 MB throws.
        if (schemaSize * 50L < restrictedFreeMemory) {
            //先先判断一下是否可以构建倒排索引
            return WordIndexType.INVERTED_INDEX;
        } else if (schemaSize * 12.5 < restrictedFreeMemory) {
            //再判断是否可以构建前后缀树
            FineLoggerFactory.getLogger().info("Switch to build prefix and suffix trie index");
            return WordIndexType.PREFIX_SUFFIX;
        } else {
            throw new WordIndexHighLoadError(schemaSize * 12.5, restrictedFreeMemory);
        }
    }
}
