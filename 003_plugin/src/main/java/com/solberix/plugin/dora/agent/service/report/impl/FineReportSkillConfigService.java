/*
 * Builds and stores a report-generation skill from an optional uploaded Word report, an optional
 * prompt and the dashboards the user selected. The public entry first resolves the locale and the
 * LLM client config. It then loads each distinct selected dashboard into one global data source
 * and turns that into chart widget metadata for the outline generator, which returns an outline
 * plus a skill name and description. Each Markdown heading in the outline gets a generated id, and
 * each id maps to its own empty data source next to the global one. The result becomes the skill's
 * custom config, is created through SkillService and is read back by id. The injected beans are
 * fetched from ConversationContext when the instance is built and are only read afterwards.
 */
package com.solberix.plugin.dora.agent.service.report.impl;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.structure.dashboard.report.ReportIndex;
import com.solberix.plugin.chat.dashboard.api.report.ReportOutlineGenerator;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDashboardConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDataSourceConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineLabelConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.DashboardChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSkillInfoBean;
import com.solberix.plugin.chat.dashboard.dto.report.ReportDashboardInfoDTO;
import com.solberix.plugin.chat.dashboard.dto.report.ReportOutlineDashboardSelectDTO;
import com.solberix.plugin.chat.dashboard.report.DashboardPreparationResult;
import com.solberix.plugin.chat.dashboard.report.ReportOutlineTranscriptConverter;
import com.solberix.plugin.chat.dashboard.service.DashboardDataService;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.convertor.word.WordToMarkdownConvertor;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.config.impl.ReportSkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.enums.SkillCategoryType;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.service.dto.ReportSkillTemplateDTO;
import com.solberix.plugin.dora.agent.service.dto.SkillDTO;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.report.ReportSkillBuiltinTemplate;
import com.solberix.plugin.dora.agent.service.report.ReportSkillConfigService;
import com.solberix.plugin.dora.agent.service.skill.SkillService;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.cache.Attachment;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.web.AttachmentHelper;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * 使用FineReport提供Report Skill相关配置的Service实现
 */
@AutoBind
public class FineReportSkillConfigService implements ReportSkillConfigService {

    /**
     * Key of the global data source, used both as the bean's own id and as its key in the
     * outline's data source map. Heading ids start with "hd_", so they cannot replace this entry.
     */
    private static final String GLOBAL_REPORT_DATA_SOURCE = "GLOBAL_REPORT_DATA_SOURCE";
    /**
     * The %s is a generated heading id. The tag goes on its own line, followed by a blank line,
     * directly before the heading it belongs to.
     */
    private static final String HEADING_META_TEMPLATE = "<HeadingMeta headingId=\"%s\" />";
    /**
     * Matched against a trimmed line: one to six '#', then whitespace, then at least one
     * character. "## Sales" matches, while "#Sales" (no space) and "####### x" (seven '#') do not.
     */
    private static final Pattern MARKDOWN_HEADING_PATTERN = Pattern.compile("^#{1,6}\\s+.+$");
    /**
     * Looked up once per service instance, when fields are initialised, not on each call.
     */
    private final DashboardDataService dashboardDataService = ConversationContext.getBean(DashboardDataService.class);
    private final WordToMarkdownConvertor wordToMarkdownConvertor = ConversationContext.getBean(WordToMarkdownConvertor.class);
    private final ReportOutlineGenerator reportOutlineGenerator = ConversationContext.getBean(ReportOutlineGenerator.class);
    private final SkillService skillService = ConversationContext.getBean(SkillService.class);
    private final UserLanguageConfigService languageService = ConversationContext.getBean(UserLanguageConfigService.class);

    private final LLMConfigService llmConfigService = ConversationContext.getBean(LLMConfigService.class);

    /**
     * The LLM config is resolved before any dashboard or generator work, so an empty or unknown id
     * fails before anything is loaded. Every exception, including the IllegalArgumentExceptions
     * from validation, is logged and rethrown wrapped in a RuntimeException. The returned DTO is
     * read back through getSkillById rather than built from skillBean, so it reflects what
     * createSkill stored.
     */
    @Override
    public SkillDTO generateReportOutlineConfigByUploadedReport(@Nullable String userPrompt,
                                                                @Nullable String attachmentId,
                                                                List<ReportOutlineDashboardSelectDTO> selectedDashboards,
                                                                @Nullable String llmConfigId,
                                                                UserAuthority userAuthority) {
        try{
            Locale locale = languageService.resolveLocale(userAuthority, null);

            CopilotLLMConfigBean llmConfig = resolveCopilotLLMConfigBean(llmConfigId);
            // Widget metadata is derived from this config, so any dashboard whose info could not
            // be loaded contributes nothing to the generator either.
            ReportOutlineDataSourceConfigBean globalDataSourceConfig = buildGlobalDataSourceConfig(selectedDashboards, userAuthority);
            List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos = buildDashboardChartWidgetMetaInfos(globalDataSourceConfig);

            ReportOutlineSkillInfoBean outlineWithSkillInfoBean =
                    generateOutlineWithSkillInfo(userPrompt, attachmentId, dashboardChartWidgetMetaInfos, llmConfig, locale);
            ReportOutlineConfigBean reportOutlineConfigBean = buildReportOutlineConfigBean(outlineWithSkillInfoBean, globalDataSourceConfig);
            ReportSkillCustomConfig reportSkillCustomConfig = ReportSkillCustomConfig.fromReportOutlineConfigBean(reportOutlineConfigBean);

            SkillBean skillBean = buildReportSkillBean(outlineWithSkillInfoBean, reportSkillCustomConfig, userAuthority, locale);
            String skillId = skillService.createSkill(skillBean);
            return SkillDTO.fromBean(skillService.getSkillById(skillId));
        } catch (Exception e) {
            // The logged line carries no exception detail. The cause travels only inside the
            // RuntimeException thrown below.
            FineLoggerFactory.getLogger().error("report config skill failed to generate report outline by uploaded report");
            // 抛出异常以便上层处理
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ReportSkillTemplateDTO> getBuiltinReportTemplates(Locale locale) {
        return ReportSkillBuiltinTemplate.getAllTemplates(locale);
    }

    /**
     * Picks one of three paths. If there is no attachment, no prompt and no metadata, no LLM call
     * is made: the outline is empty and the localized default name and description are used. If
     * there is no attachment, the generator gets an empty report text and the prompt unchanged.
     * Otherwise the attachment is converted to Markdown first and a null prompt becomes "".
     */
    private ReportOutlineSkillInfoBean generateOutlineWithSkillInfo(String userPrompt, String attachmentId,
                                                                    List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos,
                                                                    CopilotLLMConfigBean llmConfig,
                                                                    Locale locale
    ) throws Exception{
        // A null list and an empty list both count as having no dashboard metadata.
        boolean hasDashboardMetadata = dashboardChartWidgetMetaInfos != null && !dashboardChartWidgetMetaInfos.isEmpty();
        if (StringUtils.isEmpty(attachmentId) && StringUtils.isEmpty(userPrompt) && !hasDashboardMetadata) {
            return new ReportOutlineSkillInfoBean("", DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Report_Default_Skill_Name"), DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Report_Default_Skill_Description"));
        }

        // 无上传报告, 仅根据提示词和仪表板元数据生成
        if (StringUtils.isEmpty(attachmentId)) {
            return reportOutlineGenerator.generateReportOutlineByUploadedReport("", userPrompt, dashboardChartWidgetMetaInfos, llmConfig, locale);
        }

        // 有上传文件, 先转换为 Markdown 再生成大纲
        try (InputStream reportInputStream = resolveReportInputStream(attachmentId)) {
            String uploadedReport = wordToMarkdownConvertor.convertToString(reportInputStream);
            String promptForGenerator = userPrompt == null ? "" : userPrompt;
            return reportOutlineGenerator.generateReportOutlineByUploadedReport(uploadedReport, promptForGenerator, dashboardChartWidgetMetaInfos, llmConfig, locale);
        }
    }

    /**
     * Returns an empty list when no dashboards were configured. Otherwise it keeps the converter's
     * order and skips results that are null or carry no chart widget metadata.
     */
    private List<DashboardChartWidgetMetaInfo> buildDashboardChartWidgetMetaInfos(ReportOutlineDataSourceConfigBean globalDataSourceConfig) {
        if (globalDataSourceConfig == null || globalDataSourceConfig.getDashboardConfigs() == null
                || globalDataSourceConfig.getDashboardConfigs().isEmpty()) {
            return Collections.emptyList();
        }

        List<DashboardPreparationResult> dashboardPreparationResults =
                ReportOutlineTranscriptConverter.convertDashboardWidgetsAndMetaInfos(globalDataSourceConfig.getDashboardConfigs());
        List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos = new ArrayList<>();
        for (DashboardPreparationResult dashboardPreparationResult : dashboardPreparationResults) {
            if (dashboardPreparationResult == null || dashboardPreparationResult.getDashboardChartWidgetMetaInfo() == null) {
                continue;
            }
            dashboardChartWidgetMetaInfos.add(dashboardPreparationResult.getDashboardChartWidgetMetaInfo());
        }
        return dashboardChartWidgetMetaInfos;
    }

    /**
     * The id is trimmed before the check, so "  " is rejected like null. The stored config is
     * mapped field by field: the endpoint becomes baseUrl and the config name becomes the model.
     */
    private CopilotLLMConfigBean resolveCopilotLLMConfigBean(String llmConfigId) {
        String normalized = llmConfigId == null ? null : llmConfigId.trim();
        if (StringUtils.isEmpty(normalized)) {
            throw new IllegalArgumentException("LLM config id cannot be empty");
        }

        LLMConfigBean llmConfigBean = llmConfigService.getLLMConfigById(normalized);
        if (llmConfigBean == null) {
            throw new IllegalArgumentException("Selected LLM not found: " + normalized);
        }

        return LLMClientConfig.builder()
                .protocol(llmConfigBean.getProtocol())
                .apiKey(llmConfigBean.getApiKey())
                .baseUrl(llmConfigBean.getEndPoint())
                .model(llmConfigBean.getName())
                .apiVersion(llmConfigBean.getApiVersion())
                .build()
                .toCopilotLLMConfigBean();
    }

    /**
     * Each failure case throws IllegalArgumentException. The caller owns the returned stream and
     * must close it.
     */
    private InputStream resolveReportInputStream(String attachmentId) {
        if(StringUtils.isEmpty(attachmentId)) {
            throw new IllegalArgumentException("attachmentId is empty");
        }
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        if (attachment == null) {
            throw new IllegalArgumentException("attachment is not found");
        }
        InputStream reportInputStream = attachment.getInputStream();
        if (reportInputStream == null) {
            throw new IllegalArgumentException("attachment input stream is null");
        }
        return reportInputStream;
    }

    /**
     * Both category fields are REPORT_GENERATION and the type is always CUSTOM. createdBy is null
     * when no user authority is given.
     */
    private SkillBean buildReportSkillBean(ReportOutlineSkillInfoBean outlineWithSkillInfoBean,
                                           ReportSkillCustomConfig reportSkillCustomConfig,
                                           UserAuthority userAuthority,
                                           Locale locale
    ) {
        String skillName = resolveSkillName(outlineWithSkillInfoBean, locale);
        String skillDescription = resolveSkillDescription(outlineWithSkillInfoBean, locale);

        return SkillBean.builder()
                .name(skillName)
                .description(skillDescription)
                .skillType(SkillType.CUSTOM)
                .category(SkillScenarioType.REPORT_GENERATION)
                .skillCategory(SkillCategoryType.REPORT_GENERATION)
                .skillCustomConfig(reportSkillCustomConfig)
                .createdBy(userAuthority == null ? null : userAuthority.getUserName())
                .build();
    }

    /**
     * A generated name is trimmed, so " Q3 Review " becomes "Q3 Review". A null bean or an empty
     * name falls back to the localized default name.
     */
    private String resolveSkillName(ReportOutlineSkillInfoBean outlineWithSkillInfoBean, Locale locale) {
        String skillName = outlineWithSkillInfoBean == null ? null : outlineWithSkillInfoBean.getSkillName();
        if (StringUtils.isNotEmpty(skillName)) {
            return skillName.trim();
        }
        return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Report_Default_Skill_Name");
    }

    /**
     * Same rule as the name: the generated description is trimmed, or the localized default is
     * used.
     */
    private String resolveSkillDescription(ReportOutlineSkillInfoBean outlineWithSkillInfoBean, Locale locale) {
        String skillDescription = outlineWithSkillInfoBean == null ? null : outlineWithSkillInfoBean.getSkillDescription();
        if (StringUtils.isNotEmpty(skillDescription)) {
            return skillDescription.trim();
        }
        return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Report_Default_Skill_Description");
    }

    /**
     * Marks the outline as section-based. The returned outline text is the heading-tagged one,
     * whose ids match the keys of the data source map. A missing or empty outline yields "" and a
     * map holding only the global entry.
     */
    private ReportOutlineConfigBean buildReportOutlineConfigBean(ReportOutlineSkillInfoBean outlineWithSkillInfoBean,
                                                                 ReportOutlineDataSourceConfigBean globalDataSourceConfig) {
        String outline = outlineWithSkillInfoBean == null ? "" : outlineWithSkillInfoBean.getOutline();
        HeadingMetaProcessResult headingMetaProcessResult = insertHeadingMetaTags(outline);

        Map<String, ReportOutlineDataSourceConfigBean> dataSourceConfigs =
                buildUploadedOutlineDataSourceConfigs(globalDataSourceConfig, headingMetaProcessResult.getHeadingIds());

        ReportOutlineConfigBean reportOutlineConfigBean = new ReportOutlineConfigBean();
        reportOutlineConfigBean.setIsSectionConfig(Boolean.TRUE);
        reportOutlineConfigBean.setReportOutline(headingMetaProcessResult.getOutlineWithHeadingMeta());
        reportOutlineConfigBean.setDataSourceConfigs(dataSourceConfigs);
        // 已上传报告场景下目前不追加 label 配置。
        reportOutlineConfigBean.setLabelConfigs(new ReportOutlineLabelConfigBean(
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap()
        ));
        return reportOutlineConfigBean;
    }

    /**
     * Splitting on \R treats \n, \r\n and \r alike, and the rebuilt text always uses \n. The -1
     * limit keeps trailing empty strings, so a final line break survives. Example: "# A\ntext\n##
     * B" becomes the tag for hd_x, a blank line, "# A", "text", the tag for hd_y, a blank line,
     * "## B", with ids [hd_x, hd_y].
     */
    private HeadingMetaProcessResult insertHeadingMetaTags(String outline) {
        if (StringUtils.isEmpty(outline)) {
            return new HeadingMetaProcessResult("", Collections.emptyList());
        }

        String[] lines = outline.split("\\R", -1);
        StringBuilder outlineBuilder = new StringBuilder();
        List<String> headingIds = new ArrayList<>();

        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            if (isMarkdownHeading(line)) {
                String headingId = generateHeadingId();
                headingIds.add(headingId);
                outlineBuilder.append(String.format(HEADING_META_TEMPLATE, headingId)).append("\n\n");
            }
            // The heading line itself is appended unchanged, including any indentation. Only the
            // test trims it.
            outlineBuilder.append(line);
            // A separator is added only between elements, so "a\n" splits into ["a", ""] and
            // rebuilds to exactly "a\n".
            if (index < lines.length - 1) {
                outlineBuilder.append("\n");
            }
        }

        return new HeadingMetaProcessResult(outlineBuilder.toString(), headingIds);
    }

    private boolean isMarkdownHeading(String line) {
        if (line == null) {
            return false;
        }

        // Trimming lets indented headings such as "   ## Costs" match as well.
        return MARKDOWN_HEADING_PATTERN.matcher(line.trim()).matches();
    }

    private String generateHeadingId() {
        // A random UUID makes ids unique per heading, and running the same outline again produces
        // new ids.
        return "hd_" + UUID.randomUUID().toString();
    }

    /**
     * The LinkedHashMap keeps the global entry first, then one entry per heading in outline order.
     * The global entry holds every loaded dashboard; each heading starts with an empty dashboard
     * list.
     */
    private Map<String, ReportOutlineDataSourceConfigBean> buildUploadedOutlineDataSourceConfigs(
            ReportOutlineDataSourceConfigBean globalDataSourceConfig,
            List<String> headingIds) {
        Map<String, ReportOutlineDataSourceConfigBean> dataSourceConfigs = new LinkedHashMap<>();

        List<ReportOutlineDashboardConfigBean> globalDashboardConfigs = Collections.emptyList();
        if (globalDataSourceConfig != null && globalDataSourceConfig.getDashboardConfigs() != null) {
            globalDashboardConfigs = globalDataSourceConfig.getDashboardConfigs();
        }

        dataSourceConfigs.put(GLOBAL_REPORT_DATA_SOURCE,
                new ReportOutlineDataSourceConfigBean(GLOBAL_REPORT_DATA_SOURCE, globalDashboardConfigs));

        for (String headingId : headingIds) {
            dataSourceConfigs.put(headingId, new ReportOutlineDataSourceConfigBean(headingId, Collections.emptyList()));
        }

        return dataSourceConfigs;
    }

    /**
     * The first pass keeps one entry id per dashboard id, the first one seen. Null selections and
     * empty ids are skipped. For example, [(d1,e1), (d2,e2), (d1,e3)] gives d1→e1 and d2→e2. The
     * second pass loads each dashboard with the caller's authority and skips any for which the
     * service returns null.
     */
    private ReportOutlineDataSourceConfigBean buildGlobalDataSourceConfig(
            List<ReportOutlineDashboardSelectDTO> selectedDashboards,
            UserAuthority userAuthority
    ) {
        List<ReportOutlineDashboardConfigBean> dashboardConfigs = new ArrayList<>();
        Map<String, String> dashboardToEntryId = new LinkedHashMap<>();

        if (selectedDashboards != null) {
            for (ReportOutlineDashboardSelectDTO selectedDashboard : selectedDashboards) {
                if (selectedDashboard == null || StringUtils.isEmpty(selectedDashboard.getDashboardId())) {
                    continue;
                }
                dashboardToEntryId.putIfAbsent(selectedDashboard.getDashboardId(), selectedDashboard.getEntryId());
            }
        }

        for (Map.Entry<String, String> entry : dashboardToEntryId.entrySet()) {
            String dashboardId = entry.getKey();
            ReportDashboardInfoDTO dashboardInfoDTO = dashboardDataService.getReportDashboardInfo(dashboardId, userAuthority);
            if (dashboardInfoDTO == null) {
                continue;
            }

            List<ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean> widgetConfigs =
                    buildWidgetConfigs(dashboardInfoDTO.getChartWidgets());

            // The trailing empty map leaves the dashboard's last property unset for
            // uploaded-report skills.
            ReportOutlineDashboardConfigBean dashboardConfigBean = new ReportOutlineDashboardConfigBean(
                    entry.getValue(),
                    dashboardId,
                    getDashboardName(dashboardId),
                    widgetConfigs,
                    Collections.emptyMap()
            );
            dashboardConfigs.add(dashboardConfigBean);
        }

        // Map keys are already unique here, so this pass mainly preserves order and drops beans
        // without a dashboard id.
        return new ReportOutlineDataSourceConfigBean(GLOBAL_REPORT_DATA_SOURCE, deduplicateDashboardConfigs(dashboardConfigs));
    }

    /**
     * Keeps the first bean for each dashboard id and drops null beans or beans with an empty id. A
     * null or empty input gives an immutable empty list.
     */
    private List<ReportOutlineDashboardConfigBean> deduplicateDashboardConfigs(List<ReportOutlineDashboardConfigBean> dashboardConfigs) {
        if (dashboardConfigs == null || dashboardConfigs.isEmpty()) {
            return Collections.emptyList();
        }

        Set<String> seenDashboardIds = new LinkedHashSet<>();
        List<ReportOutlineDashboardConfigBean> deduplicated = new ArrayList<>();
        for (ReportOutlineDashboardConfigBean dashboardConfig : dashboardConfigs) {
            if (dashboardConfig == null || StringUtils.isEmpty(dashboardConfig.getDashboardId())) {
                continue;
            }
            if (seenDashboardIds.add(dashboardConfig.getDashboardId())) {
                deduplicated.add(dashboardConfig);
            }
        }
        return deduplicated;
    }

    /**
     * Never returns null: a null widget list gives an empty, mutable list. Widgets without a
     * widget id are skipped, and the rest keep their order.
     */
    private List<ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean> buildWidgetConfigs(
            List<ReportDashboardInfoDTO.ReportDashboardChartWidgetInfoDTO> chartWidgets
    ) {
        List<ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean> widgetConfigs = new ArrayList<>();
        if (chartWidgets == null) {
            return widgetConfigs;
        }

        for (ReportDashboardInfoDTO.ReportDashboardChartWidgetInfoDTO chartWidget : chartWidgets) {
            if (chartWidget == null || StringUtils.isEmpty(chartWidget.getWidgetId())) {
                continue;
            }
            widgetConfigs.add(new ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean(
                    chartWidget.getWidgetId(),
                    chartWidget.getReportWidgetId(),
                    chartWidget.getWidgetName()
            ));
        }

        return widgetConfigs;
    }

    /**
     * Falls back to the dashboard id itself when no report exists for that id or its index name is
     * empty.
     */
    private String getDashboardName(String dashboardId) {
        Optional<ReportBO> reportBOOptional = CommonConfBOManager.getBundle().reports().reportFromId(dashboardId);
        return reportBOOptional
                .map(ReportBO::getIndex)
                .map(ReportIndex::getName)
                .filter(StringUtils::isNotEmpty)
                .orElse(dashboardId);
    }

    /**
     * Pairs the heading-tagged outline with the generated heading ids, in the order the headings
     * appear.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class HeadingMetaProcessResult {
        private String outlineWithHeadingMeta;
        private List<String> headingIds;
    }

}
