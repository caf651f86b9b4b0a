/*
 * Routes intent models to parsers by name. The constructor creates an instance of each class the
 * scanner reports for QueryIntentModelParser with a Parser annotation. It stores each instance in
 * parserMap under that annotation's value. parseIntentModel and parseIntentList read the first
 * value of the Model annotation on a model's class. They hand the model, or the whole list, to the
 * parser stored under that name, and return an empty list when no parser is registered for it.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.ai.base.mapper.IntentionParser;
import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.Model;
import com.solberix.plugin.ai.base.model.bi.Behaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.intent.IntentModel;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.mapper.parser.IntentModelParser;
import com.solberix.plugin.conversation.mapper.parser.query.QueryIntentModelParser;
import com.solberix.plugin.conversation.util.ConversationClassesScanner;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryIntentMapper implements IntentionParser {
    
    /**
     * Keyed by Parser annotation value. A later class with the same value replaces an earlier one,
     * in the iteration order of the scanner's set.
     */
    private final Map<String, IntentModelParser<? extends IntentModel>> parserMap = new HashMap<>();
    
    
    public QueryIntentMapper() {
        // One try covers the whole loop. A failing newInstance or cast stops registration at that
        // point: parsers already put stay, the rest are missing, and only a log entry records the
        // failure.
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
    }
    
    /**
     * 按意图模型上 Model 注解的第一个值选择解析器并解析
     * @param model intent model
     * @param context context
     * @return List<GlobalBehaviour>
     */
    @Override
    public <T extends IntentModel> List<GlobalBehaviour> parseIntentModel(T model, ParserContext context) {
        // getAnnotation returns null for a class without Model, and an empty value array fails at
        // [0], so every model passed here must carry a non-empty Model annotation. For a first
        // value of "DateConditionFilter", DateConditionFilterParser is chosen.
        Model intentValue = model.getClass().getAnnotation(Model.class);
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

    /**
     * 按列表中第一个意图模型的类型选择解析器，解析整个列表
     * @param model intent models
     * @param context context
     * @return List<Behaviour>
     */
    public <T extends IntentModel> List<Behaviour> parseIntentList(List<T> model, ParserContext context) {
        if (model == null || model.isEmpty()) {
            return Collections.emptyList();
        }
        // Only the first element decides. The rest are handed to the same parser without checking
        // their own annotations.
        Model intentValue = model.get(0).getClass().getAnnotation(Model.class);
        String intent = intentValue.value()[0];
        if (parserMap.containsKey(intent)) {
            IntentModelParser<T> intentModelParser = (IntentModelParser<T>) parserMap.get(intent);
            return intentModelParser.parseList(model, context);
        }
        return Collections.emptyList();
    }
}
