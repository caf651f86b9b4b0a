/*
 * Reports whether individual language-model features may run by reading the switches from
 * CopilotConfig afresh on each call. Every check requires both the modelEnabled master switch and
 * the feature's own switch.
 */
package com.solberix.plugin.copilot;

import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;

public class CopilotLLMEnableCheckUtil {
    /**
     * Captured once when the class initialises, so CopilotConfig.getInstance must already work at
     * that point.
     */
    private static final CopilotConfig copilotConfig = CopilotConfig.getInstance();

    public static boolean checkRewriteEnabled(){
        ConversationLLMEnableBean llmEnableBean = copilotConfig.getLlmEnableBean();
        return llmEnableBean.isModelEnabled() && llmEnableBean.isRewriteEnabled();
    }

    public static boolean checkAnalysisBreakEnabled(){
        ConversationLLMEnableBean llmEnableBean = copilotConfig.getLlmEnableBean();
        return llmEnableBean.isModelEnabled() && llmEnableBean.isAnalysisBreakEnabled();
    }

    public static boolean checkAnalysisSummaryEnabled(){
        ConversationLLMEnableBean llmEnableBean = copilotConfig.getLlmEnableBean();
        // Off by default: with no stored switches this returns false, while the other three checks
        // return true.
        return llmEnableBean.isModelEnabled() && llmEnableBean.isAnalysisSummaryEnabled();
    }

    public static boolean checkAutoConfigEnabled(){
        ConversationLLMEnableBean llmEnableBean = copilotConfig.getLlmEnableBean();
        return llmEnableBean.isModelEnabled() && llmEnableBean.isAutoConfigEnabled();
    }
}
