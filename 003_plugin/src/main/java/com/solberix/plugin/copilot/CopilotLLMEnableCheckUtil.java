/*
 * Reports whether each of three copilot features is on; each check needs both the model switch and
 * that feature's own switch. The switches are read fresh on every call.
 */
package com.solberix.plugin.copilot;

import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;

public class CopilotLLMEnableCheckUtil {

    /**
     * Caught once when the class loads, so the configuration singleton must be available by then.
     */
    private static final CopilotConfig copilotConfig = CopilotConfig.getInstance();

    public static boolean checkRewriteEnabled() {
        ConversationLLMEnableBean llmEnableBean = copilotConfig.getLlmEnableBean();
        return llmEnableBean.isModelEnabled() && llmEnableBean.isRewriteEnabled();
    }

    public static boolean checkAnalysisBreakEnabled() {
        ConversationLLMEnableBean llmEnableBean = copilotConfig.getLlmEnableBean();
        return llmEnableBean.isModelEnabled() && llmEnableBean.isAnalysisBreakEnabled();
    }

    public static boolean checkAnalysisSummaryEnabled() {
        ConversationLLMEnableBean llmEnableBean = copilotConfig.getLlmEnableBean();
        return llmEnableBean.isModelEnabled() && llmEnableBean.isAnalysisSummaryEnabled();
    }

}
