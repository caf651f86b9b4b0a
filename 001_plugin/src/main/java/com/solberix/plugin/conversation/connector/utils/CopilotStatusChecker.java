/*
 * Maps the status code returned by the Copilot service to exceptions. "0000" returns normally,
 * each of five known codes throws its own error, and any other value, including null, throws
 * AIServerError.
 */
package com.solberix.plugin.conversation.connector.utils;

import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotInternalError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMConnectError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMFormatError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMTimeOutError;
import com.fr.stable.StringUtils;

public class CopilotStatusChecker {
    public static void checkCode(String code){
        if(!StringUtils.equals(code,"0000")){
            // A null code is switched as "" because a switch on a null String throws
            // NullPointerException; "" then reaches the default branch.
            switch (code == null ? "" : code){
                case "A000": throw new CopilotInternalError();
                case "L000": throw new CopilotLLMError();
                case "L001": throw new CopilotLLMConnectError();
                case "L002": throw new CopilotLLMFormatError();
                case "L003": throw new CopilotLLMTimeOutError();
                // Any unlisted code, e.g. "B123", ends here as a generic server error.
                default: throw new AIServerError();
            }
        }
    }
}
