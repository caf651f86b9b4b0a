/*
 * Holds on/off switches for conversation model features plus a list of conversation mode names.
 * Lombok generates its accessors, equals, hashCode, toString and both constructors.
 */
package com.solberix.plugin.copilot.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConversationLLMEnableBean {
    private boolean modelEnabled;
    private boolean rewriteEnabled;
    private boolean analysisSummaryEnabled;
    private boolean analysisBreakEnabled;

    private List<String> conversationModes;

    private boolean resultAnalysisEnabled;
    private boolean autoSubjectDescEnabled;

    private boolean chatDashboardEnabled;
    private boolean codeAgentEnabled;
}
