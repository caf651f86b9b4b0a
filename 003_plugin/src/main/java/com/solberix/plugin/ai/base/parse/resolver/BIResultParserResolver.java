/*
 * Declares how a BIResult and its WidgetBean become ChatResultData; only the two-argument parse is
 * abstract, and the locale-taking defaults drop the locale and delegate to their locale-free
 * forms.
 */
package com.solberix.plugin.ai.base.parse.resolver;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.data.bean.ChatResultData;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public interface BIResultParserResolver {
    ChatResultData parse(BIResult biResult, WidgetBean biWidgetBean);

    default ChatResultData parse(BIResult biResult, WidgetBean biWidgetBean, Locale language) {
        return parse(biResult, biWidgetBean);
    }

    /**
     * By default this yields an immutable one-element list holding the single parse result, so
     * callers cannot add to it.
     */
    default List<ChatResultData> parseAll(BIResult biResult, WidgetBean biWidgetBean){
        return Collections.singletonList(parse(biResult, biWidgetBean));
    }

    default List<ChatResultData> parseAll(BIResult biResult, WidgetBean biWidgetBean, Locale language){
        return parseAll(biResult, biWidgetBean);
    }
}
