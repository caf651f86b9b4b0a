/*
 * Chooses a BIResultParser for a result. The constructor fetches three named parsers and keys each
 * by the result class it reports. getParser starts at the result's runtime class and climbs its
 * superclass chain until it finds a registered class.
 */
package com.solberix.plugin.conversation.data.parse.factory;

import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.parse.parser.BIResultParser;

import java.util.HashMap;
import java.util.Map;

@AutoBind
public class SolbeRixResultParserFactory implements BIResultParserFactory {
    private final Map<Class<? extends BIResult>, BIResultParser> parserMap = new HashMap<>();

    public SolbeRixResultParserFactory() {
        BIResultParser detailTableResultParser = ConversationContext.getBean(BIResultParser.class, "detailTableResultParser");
        BIResultParser groupTableResultParser = ConversationContext.getBean(BIResultParser.class, "groupTableResultParser");
        BIResultParser vanChartResultParser = ConversationContext.getBean(BIResultParser.class, "vanChartResultParser");

        register(detailTableResultParser.getParsedClassType(), detailTableResultParser);
        register(groupTableResultParser.getParsedClassType(), groupTableResultParser);
        register(vanChartResultParser.getParsedClassType(), vanChartResultParser);
    }

    private void register(Class<? extends BIResult> clazz, BIResultParser parser) {
        // A second parser that reports the same class replaces the first.
        parserMap.put(clazz, parser);
    }


    @Override
    public BIResultParser getParser(BIResult result) {
        Class<?> resultClass = result.getClass();

        // The loop ends when getSuperclass returns null after Object; interfaces are never
        // checked, so only the class itself or one of its superclasses can match.
        while (resultClass != null) {
            BIResultParser parser = parserMap.get(resultClass);
            if (parser != null) {
                return parser;
            }
            resultClass = resultClass.getSuperclass();
        }

        // Thrown when no class in the chain, up to Object, has a parser.
        throw new UnsupportedOperationException("No parser found for result type: " + result.getClass());
    }
}
