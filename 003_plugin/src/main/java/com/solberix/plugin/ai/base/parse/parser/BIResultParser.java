/*
 * Contract for turning one kind of BIResult into chat table data: getParsedClassType names the
 * result class a parser is registered under, and the overloads without a locale fall back to
 * Locale.CHINA.
 */
package com.solberix.plugin.ai.base.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.conversation.data.bean.ChatResultData;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * BIResult解析接口
 */
public interface BIResultParser {
    Class<? extends BIResult> getParsedClassType();

    default ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean) {
        return parse(result, widgetBean, Locale.CHINA);
    }

    default List<ChatResultData> parseAll(BIResult result, @Nullable WidgetBean widgetBean) {
        return parseAll(result, widgetBean, Locale.CHINA);
    }
    /**
     * Default for parsers that yield one table: the single parse result is wrapped in an immutable
     * one-element list.
     */
    default List<ChatResultData> parseAll(BIResult result, @Nullable WidgetBean widgetBean, Locale language) {
        return Collections.singletonList(parse(result, widgetBean, language));
    }

    ChatResultData parse(BIResult result, @Nullable WidgetBean widgetBean, Locale language);
}
