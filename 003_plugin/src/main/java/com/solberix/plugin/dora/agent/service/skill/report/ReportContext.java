/*
 * Holds the mutable state of one report run: its fixed inputs, the working buffers of the section
 * being written, the finished section results, the concatenated report text and widget metadata
 * caches. create seeds a random id and empty collections. For each section, callers call
 * beginSection, feed task backgrounds through addTaskResult, then call finishSection. toResultData
 * reads everything back. Only one section is tracked at a time, so beginSection must come before
 * addTaskResult and finishSection for each section.
 */
package com.solberix.plugin.dora.agent.service.skill.report;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.DashboardChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Data
public class ReportContext {
    private String reportId;
    private String query;
    private ReportOutlineConfigBean reportOutlineConfigBean;
    private UserAuthority userAuthority;
    private CopilotLLMConfigBean llmConfig;
    private String reportName;
    private String globalKnowledge;

    private List<ReportSkillSectionResult> sectionResults;
    private StringBuilder fullReport;
    private boolean firstOutputBlock;

    /**
     * These caches are created as concurrent maps by create and kept for the whole run;
     * beginSection does not reset them, unlike the current* fields.
     */
    private Map<String, Map<String, WidgetMetaInfo>> filterWidgetMetaInfoCache;
    private Map<String, DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfoCache;
    private Map<String, Map<String, String>> realWidgetIdToOriginalWidgetIdCache;

    /**
     * The current* fields are replaced by beginSection for each new section.
     */
    private int currentSectionIndex;
    private String currentSectionOutline;
    private StringBuilder currentSectionReport;
    private List<ReportTaskDataBackgroundBean> currentTaskDataBackground;
    private List<ReportSkillTaskResult> currentTaskResults;

    public static ReportContext create(String query, ReportOutlineConfigBean outlineConfig,
                                       UserAuthority userAuthority, CopilotLLMConfigBean llmConfig) {
        ReportContext ctx = new ReportContext();
        // A random UUID gives each context its own report id.
        ctx.setReportId(UUID.randomUUID().toString());
        ctx.setQuery(query);
        ctx.setReportOutlineConfigBean(outlineConfig);
        ctx.setUserAuthority(userAuthority);
        ctx.setLlmConfig(llmConfig);
        ctx.setSectionResults(new ArrayList<>());
        ctx.setFullReport(new StringBuilder());
        // Starting at true lets consumeFirstOutputBlock report true exactly once per context.
        ctx.setFirstOutputBlock(true);
        ctx.setFilterWidgetMetaInfoCache(new ConcurrentHashMap<>());
        ctx.setDashboardChartWidgetMetaInfoCache(new ConcurrentHashMap<>());
        ctx.setRealWidgetIdToOriginalWidgetIdCache(new ConcurrentHashMap<>());
        return ctx;
    }

    public void beginSection(int sectionIndex, String sectionOutline) {
        this.currentSectionIndex = sectionIndex;
        this.currentSectionOutline = sectionOutline;
        // Fresh buffers keep one section's text and tasks out of the next. The previous list
        // objects stay referenced by the result that finishSection built.
        this.currentSectionReport = new StringBuilder();
        this.currentTaskDataBackground = new ArrayList<>();
        this.currentTaskResults = new ArrayList<>();
    }

    public void finishSection() {
        fullReport.append(currentSectionReport);
        // The task result list is handed over by reference. This works because the next
        // beginSection replaces the list instead of clearing it.
        sectionResults.add(ReportSkillSectionResult.builder()
                .sectionIndex(currentSectionIndex)
                .sectionOutline(currentSectionOutline)
                .sectionReport(currentSectionReport == null ? "" : currentSectionReport.toString())
                .taskResults(currentTaskResults)
                .build());
    }

    public void addTaskResult(ReportTaskDataBackgroundBean taskDataBackground) {
        // A null background is ignored and adds nothing to either list.
        if (taskDataBackground == null) {
            return;
        }
        // This uses the lazy getter, so the background list exists even if beginSection never set
        // it. Both lists grow by one entry per call and stay in step.
        getCurrentTaskDataBackground().add(taskDataBackground);
        currentTaskResults.add(ReportSkillTaskResult.builder()
                .taskId(taskDataBackground.getTaskId())
                .taskType(taskDataBackground.getTaskType())
                .description(taskDataBackground.getDescription())
                .dataBackground(taskDataBackground.getDataBackground())
                .build());
    }

    /**
     * The list is created on first access when it is null.
     */
    public List<ReportTaskDataBackgroundBean> getCurrentTaskDataBackground() {
        if (currentTaskDataBackground == null) {
            currentTaskDataBackground = new ArrayList<>();
        }
        return currentTaskDataBackground;
    }

    /**
     * Successive calls return true, false, false and so on, until the field is set back to true.
     */
    public boolean consumeFirstOutputBlock() {
        if (firstOutputBlock) {
            firstOutputBlock = false;
            return true;
        }
        return false;
    }

    /**
     * The full report is copied out as a String, while the sections list is passed as is.
     */
    public ReportSkillResultData toResultData() {
        return ReportSkillResultData.builder()
                .reportId(reportId)
                .reportName(reportName)
                .fullReport(fullReport.toString())
                .sections(sectionResults)
                .build();
    }
}
