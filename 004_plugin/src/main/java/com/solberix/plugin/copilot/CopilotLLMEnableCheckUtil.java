/*
 * Static checks that decide whether a model-backed feature may run, each requiring both the master
 * model switch and that feature's own flag. A separate test decides whether a cloud setting counts
 * as public.
 */
package com.solberix.plugin.copilot;

import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;
import com.fr.stable.StringUtils;

public class CopilotLLMEnableCheckUtil {
    /**
     * Captured when the class initialises. Each check still calls getLlmEnableBean, so changed
     * flags show up on the next call.
     */
    private final static CopilotConfig copilotConfig = CopilotConfig.getInstance();

    public static boolean checkRewriteEnabled() {
        ConversationLLMEnableBean llmEnableBean = copilotConfig.getLlmEnableBean();

        // With modelEnabled false the result is false whatever rewriteEnabled holds; both true
        // gives true.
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

    public static boolean checkAutoConfigEnabled() {
        ConversationLLMEnableBean llmEnableBean = copilotConfig.getLlmEnableBean();

        return llmEnableBean.isModelEnabled() && llmEnableBean.isAutoConfigEnabled();
    }

    public static boolean isPublic(AICloudUrlBean urlBean) {
        // An empty cloud type, the stored default, is treated the same as the literal public.
        return StringUtils.isEmpty(urlBean.getCloudType()) || StringUtils.equals(urlBean.getCloudType(), "public");
    }
}
