package com.solberix.plugin.ai.base.parse.factory;

import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.parse.parser.BIResultParser;
import com.solberix.plugin.conversation.data.bean.ChatResultData;

/**
 * BIResult解析器工厂方法
 */
public interface BIResultParserFactory {
    BIResultParser getParser(BIResult result);

    /**
     * Picks the parser from the runtime type of the result and delegates to it, so it fails
     * wherever getParser fails.
     */
    default ChatResultData parse(BIResult result, WidgetBean widgetBean) {
        return getParser(result).parse(result, widgetBean);
    }

}
