/*
 * Contract for choosing the parser that turns a given BIResult into chat result data.
 */
package com.solberix.plugin.conversation.data.parse.factory;

import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.conversation.data.parse.parser.BIResultParser;

public interface BIResultParserFactory {
    /**
     * 根据 BIResult 类型，获取对应的解析器
     */
    BIResultParser getParser(BIResult result);
}
