/*
 * Declares the contract for turning a query's BIResult into the ChatResultData used by the
 * conversation code.
 */
package com.solberix.plugin.conversation.data.parse.resolver;

import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.conversation.data.bean.ChatResultData;

public interface BIResultParserResolver {

    ChatResultData parse(BIResult result);
}
