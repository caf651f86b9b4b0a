/*
 * Contract for turning one intent model into behaviours, with a list form built on top of it.
 */
package com.solberix.plugin.conversation.mapper.parser;

import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.Behaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.intent.IntentModel;

import java.util.ArrayList;
import java.util.List;

public interface IntentModelParser<T extends IntentModel> {
    
    List<GlobalBehaviour> parse(T intentModel, ParserContext context);
    
    /**
     * Calls parse for each model in list order and concatenates the results; a null list throws.
     */
    default List<Behaviour> parseList(List<T> intentModels, ParserContext context) {
        List<Behaviour> behaviours = new ArrayList<>();
        intentModels.forEach(m -> behaviours.addAll(parse(m, context)));
        return behaviours;
    }
}
