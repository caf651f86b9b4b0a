/*
 * Contract for turning one intent model into behaviours; parseList calls parse on each model in
 * list order and concatenates every result into one list, so an empty input gives an empty list.
 */
package com.solberix.plugin.conversation.mapper.parser;

import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.model.bi.Behaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.intent.IntentModel;

import java.util.ArrayList;
import java.util.List;

public interface IntentModelParser<T extends IntentModel> {
    List<GlobalBehaviour> parse(T intentModel, ParserContext context);

    default List<Behaviour> parseList(List<T> intentModels, ParserContext context) {
        List<Behaviour> behaviours = new ArrayList<>();
        intentModels.forEach(m -> behaviours.addAll(parse(m, context)));
        return behaviours;
    }
}
