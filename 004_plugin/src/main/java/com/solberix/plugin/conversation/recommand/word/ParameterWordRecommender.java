/*
 * Reuses DimensionEnumRecommender's inherited behaviour unchanged, overriding only getType to
 * return WordType.PARAMETER.
 */
package com.solberix.plugin.conversation.recommand.word;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.WordType;

@AutoBind
public class ParameterWordRecommender extends DimensionEnumRecommender {
    @Override
    public WordType getType() {
        return WordType.PARAMETER;
    }
}
