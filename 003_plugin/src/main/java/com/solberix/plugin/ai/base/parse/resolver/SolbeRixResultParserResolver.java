/*
 * Routes each parse call to a parser that BIResultParserFactory picks for the given BIResult, and
 * passes the widget and locale through unchanged.
 */
package com.solberix.plugin.ai.base.parse.resolver;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.parse.factory.BIResultParserFactory;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;

import java.util.List;
import java.util.Locale;

@AutoBind
public class SolbeRixResultParserResolver implements BIResultParserResolver {
    private final BIResultParserFactory biResultParserFactory;

    /**
     * Fetches the factory from ConversationContext once at construction, so the context must
     * already hold a BIResultParserFactory bean when this resolver is created.
     */
    public SolbeRixResultParserResolver() {
        this.biResultParserFactory = ConversationContext.getBean(BIResultParserFactory.class);
    }

    @Override
    public ChatResultData parse(BIResult biResult, WidgetBean biWidgetBean) {
        // The parser is looked up again on every call, so results of different kinds may go to
        // different parsers; the three overloads below follow the same lookup-then-delegate
        // pattern.
        return biResultParserFactory.getParser(biResult).parse(biResult, biWidgetBean);
    }

    @Override
    public ChatResultData parse(BIResult biResult, WidgetBean biWidgetBean, Locale language) {
        return biResultParserFactory.getParser(biResult).parse(biResult, biWidgetBean, language);
    }

    @Override
    public List<ChatResultData> parseAll(BIResult biResult, WidgetBean biWidgetBean) {
        return biResultParserFactory.getParser(biResult).parseAll(biResult, biWidgetBean);
    }

    @Override
    public List<ChatResultData> parseAll(BIResult biResult, WidgetBean biWidgetBean, Locale language) {
        return biResultParserFactory.getParser(biResult).parseAll(biResult, biWidgetBean, language);
    }
}
