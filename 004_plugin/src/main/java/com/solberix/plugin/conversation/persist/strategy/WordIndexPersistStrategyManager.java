/*
 * Looks up the persist strategy to use for a given word index type.
 */
package com.solberix.plugin.conversation.persist.strategy;

import com.solberix.plugin.conversation.type.WordIndexType;

public interface WordIndexPersistStrategyManager {
    WordIndexPersistStrategy getWordIndexPersistStrategy(WordIndexType strategyType);
}
