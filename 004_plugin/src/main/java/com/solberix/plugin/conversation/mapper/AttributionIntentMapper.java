/*
 * Maps an intent model to global behaviours for attribution analysis by choosing a parser by name.
 * At construction it makes two scanner calls, one passing the query parser type and one the
 * attribution parser type, each with the Parser annotation. It creates each returned class through
 * its no-argument constructor and files the instance under the annotation's value. Parsing then
 * reads the first value of the model class's Model annotation and hands the model and context to
 * the parser filed under that name.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.mapper.parser.IntentModelParser;
import com.solberix.plugin.conversation.mapper.parser.attribution.AttributionIntentModelParser;
import com.solberix.plugin.conversation.mapper.parser.query.QueryIntentModelParser;
import com.solberix.plugin.conversation.model.Model;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.intent.IntentModel;
import com.solberix.plugin.conversation.util.ConversationClassesScanner;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttributionIntentMapper implements IntentionParser {

    private final Map<String, IntentModelParser<? extends IntentModel>> parserMap;

    public AttributionIntentMapper(){
        parserMap = new HashMap<>();
        try {
            Set<Class<?>> parsers = ConversationClassesScanner.getClassesWithAnnotation(QueryIntentModelParser.class, Parser.class);
            for (Class<?> parser : parsers) {
                Parser parserAnnotation = parser.getAnnotation(Parser.class);
                String parserName = parserAnnotation.value();
                parserMap.put(parserName, (IntentModelParser<? extends IntentModel>) parser.newInstance());
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("init intent parser error: ", e);
        }

        // Attribution parsers are registered after query parsers, so a name used in both groups
        // ends up mapped to the attribution parser. Each group has its own catch, so an error in
        // one group still lets the other load, though classes not yet reached in the failing group
        // are left out.
        try {
            Set<Class<?>> parsers = ConversationClassesScanner.getClassesWithAnnotation(AttributionIntentModelParser.class, Parser.class);
            for (Class<?> parser : parsers) {
                Parser parserAnnotation = parser.getAnnotation(Parser.class);
                String parserName = parserAnnotation.value();
                parserMap.put(parserName, (IntentModelParser<? extends IntentModel>) parser.newInstance());
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("init intent parser error: ", e);
        }
    }

    @Override
    public <T extends IntentModel> List<GlobalBehaviour> parseIntentModel(T model, ParserContext context) {
        Model modelAnnotation = model.getClass().getAnnotation(Model.class);
        // Only the first name in the Model annotation selects the parser. A name with no
        // registered parser yields an empty list rather than an error.
        String intent = modelAnnotation.value()[0];
        if (parserMap.containsKey(intent)) {
            IntentModelParser<T> intentModelParser = (IntentModelParser<T>) parserMap.get(intent);
            return intentModelParser.parse(model, context);

        }
        return Collections.emptyList();
    }

    @Override
    public IntentionStatus getType() {
        return IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS;
    }
}
