package com.solberix.plugin.ai.base.parse.factory;

import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.ai.base.parse.parser.BIResultParser;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

import java.util.HashMap;
import java.util.Map;

@AutoBind
public class SolbeRixResultParserFactory implements BIResultParserFactory {
    /**
     * Keyed by exact class. A later parser registered for the same class replaces the earlier one.
     */
    private final Map<Class<? extends BIResult>, BIResultParser> parserMap = new HashMap<>();

    public SolbeRixResultParserFactory() {
        ConversationContext.getBeans(BIResultParser.class).forEach(parser -> register(parser.getParsedClassType(), parser));
    }

    private void register(Class<? extends BIResult> clazz, BIResultParser parser) {
        parserMap.put(clazz, parser);
    }

    @Override
    public BIResultParser getParser(BIResult result) {
        // Walks from the result's own class up the superclass chain, so the most specific
        // registered type wins. Interfaces are never looked up, and if no class matches an
        // UnsupportedOperationException is thrown.
        for (Class<?> clazz = result.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            BIResultParser objectBIResultParser = parserMap.get(clazz);
            if (objectBIResultParser != null) {
                return objectBIResultParser;
            }
        }
        throw new UnsupportedOperationException("No parser found for result type: " + result.getClass());
    }
}
