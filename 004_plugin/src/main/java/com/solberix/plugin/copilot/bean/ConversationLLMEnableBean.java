/*
 * Holds a set of on/off switches for conversation features, plus a default conversation mode and a
 * list of available modes, as a plain mutable bean. Callers fill it through the no-argument
 * constructor and setters, or through the seven-argument constructor, and read it back through the
 * getters. Equality and hashing cover all eleven fields and read them through the getters, so the
 * two stay consistent with each other.
 */
package com.solberix.plugin.copilot.bean;

import java.util.List;

public class ConversationLLMEnableBean {
    private boolean modelEnabled;
    private boolean rewriteEnabled;
    private boolean analysisSummaryEnabled;
    private boolean analysisBreakEnabled;
    private boolean autoConfigEnabled;
    /**
     * Nothing in this class checks that this value is one of the entries in conversationModes, and
     * it may be null.
     */
    private String defaultConversationMode;
    private boolean resultAnalysisEnabled;
    /**
     * Starts as null with either constructor and is set only by setConversationModes.
     */
    private List<String> conversationModes;
    private boolean autoSubjectDescEnabled;
    private boolean chatDashboardEnabled;
    private boolean codeAgentEnabled;

    public boolean isModelEnabled() {
        return this.modelEnabled;
    }

    public boolean isRewriteEnabled() {
        return this.rewriteEnabled;
    }

    public boolean isAnalysisSummaryEnabled() {
        return this.analysisSummaryEnabled;
    }

    public boolean isAnalysisBreakEnabled() {
        return this.analysisBreakEnabled;
    }

    public boolean isAutoConfigEnabled() {
        return this.autoConfigEnabled;
    }

    public String getDefaultConversationMode() {
        return this.defaultConversationMode;
    }

    public boolean isResultAnalysisEnabled() {
        return this.resultAnalysisEnabled;
    }

    public void setModelEnabled(boolean modelEnabled) {
        this.modelEnabled = modelEnabled;
    }

    public void setRewriteEnabled(boolean rewriteEnabled) {
        this.rewriteEnabled = rewriteEnabled;
    }

    public void setAnalysisSummaryEnabled(boolean analysisSummaryEnabled) {
        this.analysisSummaryEnabled = analysisSummaryEnabled;
    }

    public void setAnalysisBreakEnabled(boolean analysisBreakEnabled) {
        this.analysisBreakEnabled = analysisBreakEnabled;
    }

    public void setAutoConfigEnabled(boolean autoConfigEnabled) {
        this.autoConfigEnabled = autoConfigEnabled;
    }

    public void setDefaultConversationMode(String defaultConversationMode) {
        this.defaultConversationMode = defaultConversationMode;
    }

    public void setResultAnalysisEnabled(boolean resultAnalysisEnabled) {
        this.resultAnalysisEnabled = resultAnalysisEnabled;
    }

    public List<String> getConversationModes() {
        return this.conversationModes;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list also change what
     * equals and hashCode see on this bean.
     */
    public void setConversationModes(List<String> conversationModes) {
        this.conversationModes = conversationModes;
    }

    public boolean isAutoSubjectDescEnabled() {
        return this.autoSubjectDescEnabled;
    }

    public void setAutoSubjectDescEnabled(boolean autoSubjectDescEnabled) {
        this.autoSubjectDescEnabled = autoSubjectDescEnabled;
    }

    public boolean isChatDashboardEnabled() {
        return this.chatDashboardEnabled;
    }

    public void setChatDashboardEnabled(boolean chatDashboardEnabled) {
        this.chatDashboardEnabled = chatDashboardEnabled;
    }

    public boolean isCodeAgentEnabled() {
        return this.codeAgentEnabled;
    }

    public void setCodeAgentEnabled(boolean codeAgentEnabled) {
        this.codeAgentEnabled = codeAgentEnabled;
    }

    /**
     * Compares the nine booleans first, then the list and the default mode, and returns false at
     * the first difference. Fields are read through the getters, so a subclass that overrides a
     * getter changes the comparison.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConversationLLMEnableBean)) {
            return false;
        }
        ConversationLLMEnableBean other = (ConversationLLMEnableBean) o;
        // Asking the other object whether it accepts this one keeps equality symmetric when a
        // subclass narrows canEqual. Without this check, a base bean could equal a subclass bean
        // while the reverse call returned false.
        if (!other.canEqual(this)) {
            return false;
        }
        if (isModelEnabled() != other.isModelEnabled()) {
            return false;
        }
        if (isRewriteEnabled() != other.isRewriteEnabled()) {
            return false;
        }
        if (isAnalysisSummaryEnabled() != other.isAnalysisSummaryEnabled()) {
            return false;
        }
        if (isAnalysisBreakEnabled() != other.isAnalysisBreakEnabled()) {
            return false;
        }
        if (isAutoConfigEnabled() != other.isAutoConfigEnabled()) {
            return false;
        }
        if (isResultAnalysisEnabled() != other.isResultAnalysisEnabled()) {
            return false;
        }
        if (isAutoSubjectDescEnabled() != other.isAutoSubjectDescEnabled()) {
            return false;
        }
        if (isChatDashboardEnabled() != other.isChatDashboardEnabled()) {
            return false;
        }
        if (isCodeAgentEnabled() != other.isCodeAgentEnabled()) {
            return false;
        }
        // Two null lists count as equal, but a null list and an empty list do not. Non-null lists
        // are compared with List.equals, so element order matters.
        Object this$conversationModes = getConversationModes(), other$conversationModes = other.getConversationModes();
        if ((this$conversationModes == null) ? (other$conversationModes != null) : !this$conversationModes.equals(other$conversationModes)) {
            return false;
        }
        Object this$defaultConversationMode = getDefaultConversationMode(), other$defaultConversationMode = other.getDefaultConversationMode();
        return !((this$defaultConversationMode == null) ? (other$defaultConversationMode != null) : !this$defaultConversationMode.equals(other$defaultConversationMode));
    }

    protected boolean canEqual(Object other) {
        return other instanceof ConversationLLMEnableBean;
    }

    /**
     * Folds each field into a running value, multiplying by 59 before adding each one. A true flag
     * adds 79, a false flag adds 97, and a null object adds 43. For example, the first step gives
     * 1*59+97=156 when modelEnabled is false. Int overflow simply wraps. Every field used by
     * equals is included, so equal beans always hash alike.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + (isModelEnabled() ? 79 : 97);
        result = result * 59 + (isRewriteEnabled() ? 79 : 97);
        result = result * 59 + (isAnalysisSummaryEnabled() ? 79 : 97);
        result = result * 59 + (isAnalysisBreakEnabled() ? 79 : 97);
        result = result * 59 + (isAutoConfigEnabled() ? 79 : 97);
        result = result * 59 + (isResultAnalysisEnabled() ? 79 : 97);
        result = result * 59 + (isAutoSubjectDescEnabled() ? 79 : 97);
        result = result * 59 + (isChatDashboardEnabled() ? 79 : 97);
        result = result * 59 + (isCodeAgentEnabled() ? 79 : 97);
        Object $conversationModes = getConversationModes();
        result = result * 59 + (($conversationModes == null) ? 43 : $conversationModes.hashCode());
        Object $defaultConversationMode = getDefaultConversationMode();
        return result * 59 + (($defaultConversationMode == null) ? 43 : $defaultConversationMode.hashCode());
    }

    /**
     * Prints only the seven fields taken by the seven-argument constructor, in that constructor's
     * order. The list and the last three flags do not appear in the output.
     */
    public String toString() {
        return "ConversationLLMEnableBean(modelEnabled=" + isModelEnabled() + ", rewriteEnabled=" + isRewriteEnabled() + ", analysisSummaryEnabled=" + isAnalysisSummaryEnabled() + ", analysisBreakEnabled=" + isAnalysisBreakEnabled() + ", autoConfigEnabled=" + isAutoConfigEnabled() + ", defaultConversationMode=" + getDefaultConversationMode() + ", resultAnalysisEnabled=" + isResultAnalysisEnabled() + ")";
    }

    /**
     * Sets seven of the fields. conversationModes stays null, and autoSubjectDescEnabled,
     * chatDashboardEnabled and codeAgentEnabled stay false until their setters are called.
     */
    public ConversationLLMEnableBean(boolean modelEnabled, boolean rewriteEnabled, boolean analysisSummaryEnabled, boolean analysisBreakEnabled, boolean autoConfigEnabled, String defaultConversationMode, boolean resultAnalysisEnabled) {
        this.modelEnabled = modelEnabled;
        this.rewriteEnabled = rewriteEnabled;
        this.analysisSummaryEnabled = analysisSummaryEnabled;
        this.analysisBreakEnabled = analysisBreakEnabled;
        this.autoConfigEnabled = autoConfigEnabled;
        this.defaultConversationMode = defaultConversationMode;
        this.resultAnalysisEnabled = resultAnalysisEnabled;
    }

    /**
     * Leaves every flag false and both object fields null. The values are then filled in through
     * the setters.
     */
    public ConversationLLMEnableBean() {
    }
}
