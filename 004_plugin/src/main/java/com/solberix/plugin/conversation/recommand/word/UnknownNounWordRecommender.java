/*
 * Inherits UnknownWordRecommender's contiguous-token search unchanged; only getType differs,
 * returning WordType.UNK_NOUN.
 */
package com.solberix.plugin.conversation.recommand.word;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.WordType;

@AutoBind
public class UnknownNounWordRecommender extends UnknownWordRecommender {
    @Override
    public WordType getType() {
        return WordType.UNK_NOUN;
    }
}
