/*
 * Describes a report template by name and insight; knowledge and outline are annotated nullable.
 */
package com.solberix.plugin.chat.dashboard.bean;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class ReportGenerationTemplateBean {
    private String templateName;
    private String templateInsight;
    @Nullable
    private String templateKnowledge;
    @Nullable
    private String templateOutline;
}
