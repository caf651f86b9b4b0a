/*
 * Maps each word index type to the strategy that writes that kind of index to disk; the map is
 * filled once in the constructor and only read by lookup afterwards.
 */
package com.solberix.plugin.conversation.persist.strategy;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.WordIndexType;

import java.util.HashMap;
import java.util.Map;

@AutoBind
public class FineWordIndexPersistStrategyManager implements WordIndexPersistStrategyManager {

    /**
     * DEFAULT and INVERTED_INDEX each get their own inverted-index strategy instance, so both
     * types produce the same file layout.
     */
    private final Map<WordIndexType, WordIndexPersistStrategy> PERSIST_STRATEGY_MAPPER = new HashMap<WordIndexType, WordIndexPersistStrategy>();

    public FineWordIndexPersistStrategyManager() {
        PERSIST_STRATEGY_MAPPER.put(WordIndexType.DEFAULT, new WordInvertedIndexPersistStrategy());
        PERSIST_STRATEGY_MAPPER.put(WordIndexType.PREFIX, new WordPrefixPersistStrategy());
        PERSIST_STRATEGY_MAPPER.put(WordIndexType.SUFFIX, new WordSuffixPersistStrategy());
        PERSIST_STRATEGY_MAPPER.put(WordIndexType.PREFIX_SUFFIX, new WordPrefixSuffixPersistStrategy());
        PERSIST_STRATEGY_MAPPER.put(WordIndexType.INVERTED_INDEX, new WordInvertedIndexPersistStrategy());
    }

    @Override
    public WordIndexPersistStrategy getWordIndexPersistStrategy(WordIndexType strategyType) {
        // Returns null for any type not registered in the constructor, including a null argument.
        return PERSIST_STRATEGY_MAPPER.get(strategyType);
    }
}
