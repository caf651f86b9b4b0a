/*
 * Turns a status code from the AI service into an exception. Only the success code returns
 * normally; every other value throws. The A000 code and the twelve L codes each map to their own
 * Copilot error class, and any other string falls to the generic AIServerError. The class holds no
 * state, so checkCode needs no setup and can be called from any thread.
 */
package com.solberix.plugin.ai.base.connector.utils;

import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotInternalError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMAuthError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMConnectError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMContextLengthExceededError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMFormatError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMNotFoundError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMParamError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMPermissionError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMQuotaError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMResponseValidationError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMServiceInternalError;
import com.solberix.plugin.conversation.exception.copilot.error.CopilotLLMTimeOutError;
import com.fr.stable.StringUtils;

public class CopilotStatusChecker {

    /**
     * A null code fails the equals check and is then handled like any unlisted code.
     */
    public static void checkCode(String code) {
        // Success is only the exact string "0000"; every other value enters the switch, and each
        // branch of that switch throws.
        if (!StringUtils.equals(code, "0000")) {
            // A switch on a null String throws NullPointerException, so null is replaced by an
            // empty string, which matches no case.
            switch (code == null ? "" : code) {
                // A000 is the one internal-error code here and maps to CopilotInternalError, not
                // to any of the LLM error classes.
                case "A000":
                    throw new CopilotInternalError();
                // L000 gives the general CopilotLLMError; each of L001 to L011 maps to its own,
                // more specific LLM error class.
                case "L000":
                    throw new CopilotLLMError();
                case "L001":
                    throw new CopilotLLMConnectError();
                case "L002":
                    throw new CopilotLLMFormatError();
                case "L003":
                    throw new CopilotLLMTimeOutError();
                case "L004":
                    throw new CopilotLLMParamError();
                case "L005":
                    throw new CopilotLLMAuthError();
                case "L006":
                    throw new CopilotLLMPermissionError();
                case "L007":
                    throw new CopilotLLMNotFoundError();
                case "L008":
                    throw new CopilotLLMQuotaError();
                case "L009":
                    throw new CopilotLLMServiceInternalError();
                case "L010":
                    throw new CopilotLLMResponseValidationError();
                case "L011":
                    throw new CopilotLLMContextLengthExceededError();
                // Any unlisted code, such as "L012" or "B001", becomes AIServerError, so a new
                // server code is reported generically until it gets its own case.
                default:
                    throw new AIServerError();
            }
        }
    }
}
