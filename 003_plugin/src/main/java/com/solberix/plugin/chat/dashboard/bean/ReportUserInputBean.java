/*
 * Pairs a nullable user prompt with a report generation template.
 */
package com.solberix.plugin.chat.dashboard.bean;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class ReportUserInputBean {
    @Nullable
    private String userPrompt;
    private ReportGenerationTemplateBean template;
}
