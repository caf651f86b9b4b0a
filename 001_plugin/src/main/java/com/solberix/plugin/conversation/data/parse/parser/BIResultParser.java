/*
 * Converts one kind of BIResult into ChatResultData and reports that kind, so a factory can key
 * the parser by class.
 */
package com.solberix.plugin.conversation.data.parse.parser;

import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.conversation.data.bean.ChatResultData;

public interface BIResultParser {
    /**
     * 解析 BIResult 为 ChatResultData
     */
    ChatResultData parse(BIResult result);

    /**
     * 返回该解析器负责处理的 BIResult 类型
     */
    Class<? extends BIResult> getParsedClassType();
}
