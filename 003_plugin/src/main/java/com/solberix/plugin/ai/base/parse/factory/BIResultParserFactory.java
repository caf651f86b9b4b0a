package com.solberix.plugin.ai.base.parse.factory;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.parse.parser.BIResultParser;
import com.solberix.plugin.conversation.data.bean.ChatResultData;

/**
 * BIResult解析器工厂方法
 */
public interface BIResultParserFactory {
    BIResultParser getParser(BIResult t);

    /**
     * Picks the parser from the runtime type of t and delegates to it, so it fails wherever
     * getParser fails.
     */
    default ChatResultData parse(BIResult t, WidgetBean widgetBean) {
        return getParser(t).parse(t, widgetBean);
    }

}
