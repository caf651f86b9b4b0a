/*
 * Routes an intent model to the parser registered under the intent name found on the model's Model
 * annotation, and returns the global behaviours that parser produces. The constructor fills the
 * name-to-parser table once, from two scanned class sets. Each class is created through its
 * no-argument constructor and keyed by its Parser annotation value, and parseIntentModel only
 * reads the table after that.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.ai.base.mapper.IntentionParser;
import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.Model;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.intent.IntentModel;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.mapper.parser.IntentModelParser;
import com.solberix.plugin.conversation.mapper.parser.attribution.AttributionIntentModelParser;
import com.solberix.plugin.conversation.mapper.parser.query.QueryIntentModelParser;
import com.solberix.plugin.conversation.util.ConversationClassesScanner;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes,unchecked")
public class AttributionIntentMapper implements IntentionParser {
    /**
     * Keyed by Parser annotation value; a name registered by both batches keeps the attribution
     * parser, because that batch is put second.
     */
    private final Map<String, IntentModelParser<? extends IntentModel>> parserMap = new HashMap<>();


    public AttributionIntentMapper() {
        // Each batch has its own try, so a failure in the query batch, such as a class with no
        // accessible no-argument constructor, still lets the attribution batch load; within a
        // batch, classes after the failing one are skipped and earlier entries stay.
        try {
            Set<Class<?>> parsers = ConversationClassesScanner.getClassesWithAnnotation(QueryIntentModelParser.class, Parser.class);
            for (Class<?> parser : parsers) {
                Parser parserAnnotation = parser.getAnnotation(Parser.class);
                String parserName = parserAnnotation.value();
                parserMap.put(parserName, (IntentModelParser) parser.newInstance());
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("init intent parser error: ", e);
        }
        try {
            Set<Class<?>> parsers = ConversationClassesScanner.getClassesWithAnnotation(AttributionIntentModelParser.class, Parser.class);
            for (Class<?> parser : parsers) {
                Parser parserAnnotation = parser.getAnnotation(Parser.class);
                String parserName = parserAnnotation.value();
                parserMap.put(parserName, (IntentModelParser) parser.newInstance());
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("init intent parser error: ", e);
        }
    }

    @Override
    public <T extends IntentModel> List<GlobalBehaviour> parseIntentModel(T model, ParserContext context) {
        // The model's class must carry Model with at least one value, otherwise this throws; only
        // the first value is used as the lookup key.
        Model intentValue = model.getClass().getAnnotation(Model.class);
        String intent = intentValue.value()[0];
        if (parserMap.containsKey(intent)) {
            IntentModelParser<T> intentModelParser = (IntentModelParser<T>) parserMap.get(intent);
            return intentModelParser.parse(model, context);
        }
        // An intent with no registered parser yields an immutable empty list rather than an error.
        return Collections.emptyList();
    }


    @Override
    public IntentionStatus getType() {
        return IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS;
    }
}
