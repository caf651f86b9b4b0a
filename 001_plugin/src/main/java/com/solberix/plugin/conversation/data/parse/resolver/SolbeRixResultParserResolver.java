/*
 * Converts a BIResult to ChatResultData by asking the factory for a parser matched to that result
 * and delegating the parsing to it.
 */
package com.solberix.plugin.conversation.data.parse.resolver;

import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.parse.factory.BIResultParserFactory;

/**
 * 解析结果
 */
@AutoBind
public class SolbeRixResultParserResolver implements BIResultParserResolver {

    /**
     * The factory is looked up once, when the instance is created, so it must already be
     * registered in ConversationContext at that point.
     */
    private final BIResultParserFactory biResultParserFactory = ConversationContext.getBean(BIResultParserFactory.class);

    public SolbeRixResultParserResolver() {
    }

    @Override
    public ChatResultData parse(BIResult result) {
        return biResultParserFactory.getParser(result).parse(result);
    }

}
