/*
 * Routes each query intent model to the parser registered under its intent name and returns that
 * parser's behaviours. The constructor builds the name-to-parser map once from scanned @Parser
 * classes. Both parse methods then key on the first value of the model class's @Model annotation,
 * and an intent with no registered parser yields an empty list.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.mapper.parser.IntentModelParser;
import com.solberix.plugin.conversation.mapper.parser.query.QueryIntentModelParser;
import com.solberix.plugin.conversation.model.Model;
import com.solberix.plugin.conversation.model.bi.Behaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.intent.IntentModel;
import com.solberix.plugin.conversation.util.ConversationClassesScanner;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryIntentMapper implements IntentionParser {


    private final Map<String, IntentModelParser<? extends IntentModel>> parserMap = new HashMap<>();

    public QueryIntentMapper() {

        try {
            Set<Class<?>> parsers = ConversationClassesScanner.getClassesWithAnnotation(QueryIntentModelParser.class, Parser.class);
            for (Class<?> parser : parsers) {
                Parser parserAnnotation = parser.getAnnotation(Parser.class);
                String parserName = parserAnnotation.value();
                // put overwrites, so when two scanned classes share a @Parser value the one
                // reached last wins; each class needs an accessible no-argument constructor for
                // newInstance.
                parserMap.put(parserName, (IntentModelParser<? extends IntentModel>) parser.newInstance());
            }
        } catch (Exception e) {
            // One failing class ends the loop, so parsers registered earlier remain, later ones
            // are never added, and the error is only logged.
            FineLoggerFactory.getLogger().error("init intent parser error: ", e);
        }
    }

    @Override
    public <T extends IntentModel> List<GlobalBehaviour> parseIntentModel(T model, ParserContext context) {
        Model intentValue = model.getClass().getAnnotation(Model.class);
        // Only the first @Model value is the key; for example "CalculationConditionFilter" selects
        // CalculationConditionFilterParser.
        String intent = intentValue.value()[0];
        if (parserMap.containsKey(intent)) {
            IntentModelParser<T> intentModelParser = (IntentModelParser<T>) parserMap.get(intent);
            return intentModelParser.parse(model, context);
        }
        return Collections.emptyList();
    }

    @Override
    public IntentionStatus getType() {

        return IntentionStatus.INTENT_PASS;
    }

    public <T extends IntentModel> List<Behaviour> parseIntentList(List<T> model, ParserContext context) {
        if (model == null || model.isEmpty()) {
            return Collections.emptyList();
        }
        // The whole list goes to the parser chosen by the first element's class, so the elements
        // are expected to share one intent.
        Model intentValue = model.get(0).getClass().getAnnotation(Model.class);
        String intent = intentValue.value()[0];
        if (parserMap.containsKey(intent)) {
            IntentModelParser<T> intentModelParser = (IntentModelParser<T>) parserMap.get(intent);
            return intentModelParser.parseList(model, context);
        }
        return Collections.emptyList();
    }
}
