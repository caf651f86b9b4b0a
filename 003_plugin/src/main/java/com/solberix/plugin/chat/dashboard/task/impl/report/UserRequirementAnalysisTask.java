/*
 * Builds the input for report generation and picks the published resource whose metadata the
 * report will describe, then streams a two-part thinking message. realExecute requires "entryId",
 * "templateId" and "templateType" in the task context and reads an optional "userRemark".
 * getReportUserInputBean turns the stored template config into a ReportUserInputBean, stored under
 * "reportInput". transformAndPutDashboardMetaInContext expands the entry's publish info into
 * widget and report resources, transforms them to metadata and picks one, stored under both
 * "dashboardMeta" and "reportMeta". The thinking text is a formatted first line plus the template
 * classification returned by ChatDashboardConnector.
 */
package com.solberix.plugin.chat.dashboard.task.impl.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.solberix.burger.api.request.configuration.subject.SubjectIdsRequestBean;
import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.bean.LearningResourceBean;
import com.solberix.plugin.chat.dashboard.bean.ReportGenerationTemplateBean;
import com.solberix.plugin.chat.dashboard.bean.ReportUserInputBean;
import com.solberix.plugin.chat.dashboard.bi.helper.PublishInfoHelper;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.chat.dashboard.dto.config.ReportTemplateDTO;
import com.solberix.plugin.chat.dashboard.dto.config.TemplateType;
import com.solberix.plugin.chat.dashboard.exception.UnexpectedQueryException;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceType;
import com.solberix.plugin.chat.dashboard.transformer.MetaInfoTransformer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 描述：意图识别
 **/
public class UserRequirementAnalysisTask extends AbstractTask {


    /**
     * Returns the "description" field when the reply parses as JSON and that field is a string;
     * otherwise returns the reply unchanged. For example, {"description":"sales trend"} yields
     * "sales trend", while plain prose or {"description":5} is returned as given.
     */
    private static String parseThinkingText(String secondThinking) {
        try {
            JsonNode root = ConversationMapper.readTree(secondThinking);
            JsonNode desc = root.get("description");
            // A missing key or a non-string value such as a number, object or array keeps the raw
            // reply rather than using asText on it.
            if (desc == null || !desc.isTextual()) {
                return secondThinking;
            }
            return desc.asText();
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; the failure is logged at info level with the raw
            // content and the unparsed text is used, so a malformed reply never fails the task.
            FineLoggerFactory.getLogger().info("Failed to parse secondThinking, fallback to raw text. content={}", secondThinking, e);
            return secondThinking;
        }
    }

    @Override
    public String getType() {
        return "UserRequirementAnalysis";
    }

    @Override
    public void realExecute(TaskContext context) throws Exception {
        Optional<String> entryIdOptional = context.getContextValue("entryId");
        Optional<String> templateIdOptional = context.getContextValue("templateId");
        Optional<String> templateTypeOptional = context.getContextValue("templateType");

        // All three keys must be present; a missing one fails the task before any template or
        // publish lookup runs.
        if (!entryIdOptional.isPresent() || !templateIdOptional.isPresent() || !templateTypeOptional.isPresent()) {
            throw new UnexpectedQueryException("reportId or templateId is null");
        }

        String entryId = entryIdOptional.get();
        String templateId = templateIdOptional.get();
        String templateTypeString = templateTypeOptional.get();
        // valueOf needs the exact constant name, case included, and throws
        // IllegalArgumentException for any other string.
        TemplateType templateType = TemplateType.valueOf(templateTypeString);
        // A missing remark becomes a null user prompt rather than an error.
        String userRemark = (String) context.getContextValue("userRemark").orElse(null);

        ReportUserInputBean reportUserInputBean = getReportUserInputBean(context, templateId, templateType, userRemark);
        context.putContextValue("reportInput", reportUserInputBean);

        // The chosen metadata was already stored under "dashboardMeta" inside this call; the next
        // line stores the same object again under "reportMeta".
        SubjectResourceMetaInfo subjectResourceMetaInfo = transformAndPutDashboardMetaInContext(context, entryId);
        context.putContextValue("reportMeta", subjectResourceMetaInfo);

        // 推送 ReportInput 信息
        String firstThinkingTemplate = getLocalTextByDefault("Fine-Plugin-ChatBI_UserRequirementAnalysis_Thinking_First");
        // The looked-up text receives the resource title first and the template name second.
        String firstThinking = String.format(firstThinkingTemplate, subjectResourceMetaInfo.getTitle(), reportUserInputBean.getTemplate().getTemplateName());

        // 通过会话模型判断模版大概要生成的内容
        String secondThinking = ConversationContext.getBean(ChatDashboardConnector.class).classifyTemplate(reportUserInputBean, CopilotConfig.getInstance().getCopilotLLMConfigBean());
        String parsedSecondThinking = parseThinkingText(secondThinking);

        // Both parts are joined directly, with no separator added between them.
        thinking(context, firstThinking + parsedSecondThinking);
    }

    /**
     * Copies the user's template config into a fresh bean: template name to name, insight ideas to
     * insight, business knowledge to knowledge and output requirements to outline, with the remark
     * as the user prompt.
     */
    @NotNull
    private static ReportUserInputBean getReportUserInputBean(TaskContext context, String templateId, TemplateType templateType, String userRemark) {
        // 存在templateId，则根据templateId获取模版信息
        ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);
        // The config is looked up with the requesting user's id, so the same templateId can
        // resolve differently per user.
        ReportTemplateDTO templateConfig = configService.getTemplateConfig(context.getUserAuthority().getUserId(), templateId, templateType);
        ReportUserInputBean reportUserInputBean = new ReportUserInputBean();
        reportUserInputBean.setUserPrompt(userRemark);
        // 设置提示词信息
        ReportGenerationTemplateBean template = new ReportGenerationTemplateBean();
        template.setTemplateName(templateConfig.getTemplateName());
        template.setTemplateInsight(templateConfig.getInsightIdeas());
        template.setTemplateKnowledge(templateConfig.getBusinessKnowledge());
        template.setTemplateOutline(templateConfig.getOutputRequirements());
        reportUserInputBean.setTemplate(template);
        return reportUserInputBean;
    }

    /**
     * 转换dashboard的元信息，并存储在上下文中
     *
     * @param context       意图识别任务上下文
     * @param entryId    成果Id
     * @return 转换后的报表元信息
     */
    private SubjectResourceMetaInfo transformAndPutDashboardMetaInContext(TaskContext context, String entryId) {
        // The single entry id is wrapped in a list so the list-based expansion can be reused.
        List<LearningResourceBean> learningResourceBeans = getLearningResourceBeans(Collections.singletonList(entryId));
        MetaInfoTransformer metaInfoTransformer = ConversationContext.getBean(MetaInfoTransformer.class);
        List<SubjectResourceMetaInfo> subjectResourceMetaInfos = metaInfoTransformer.transform(learningResourceBeans);
        // Selection throws RuntimeException when the transform produced nothing, for example when
        // no publish info exists for the entry or it lists no widget or report ids.
        SubjectResourceMetaInfo subjectResourceMetaInfo = selectSubjectResourceMetaInfo(context, subjectResourceMetaInfos);
        if (subjectResourceMetaInfo != null) {
            context.putContextValue("dashboardMeta", subjectResourceMetaInfo);
        }
        return subjectResourceMetaInfo;
    }

    @NotNull
    private List<LearningResourceBean> getLearningResourceBeans(List<String> entityIds) {
        // Ids whose publish info lookup comes back empty are dropped without error; each remaining
        // entry expands into one bean per published widget and report.
        return entityIds.stream()
                .map(PublishInfoHelper::getPublishSubjectInfo)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(biPublishInfoBean -> getLearningResourceBeans(biPublishInfoBean).stream())
                .collect(Collectors.toList());
    }

    @NotNull
    private List<LearningResourceBean> getLearningResourceBeans(BIPublishInfoBean biPublishInfoBean) {
        List<String> publishReportIds = biPublishInfoBean.getPublishReportIds();
        String subjectId = biPublishInfoBean.getSubjectId();
        String subjectName = ConversationSubjectUtil.getSubjectNameBySubjectId(subjectId);
        String displayName = biPublishInfoBean.getDisplayName();
        // Publish report ids and widget ids are streamed directly, so both lists must be non-null.
        List<LearningResourceBean> learningReportBeans = publishReportIds.stream()
                .map(reportId -> getLearningReportBean(reportId, biPublishInfoBean.getPathList(), subjectId, subjectName, displayName))
                .collect(Collectors.toList());
        List<String> publishWidgetIds = biPublishInfoBean.getPublishWidgetIds();
        List<LearningResourceBean> learningWidgetBeans = publishWidgetIds.stream()
                .map(widgetId -> getLearningWidgetBean(widgetId, SubjectResourceType.WIDGET, biPublishInfoBean.getPathList(), subjectId, subjectName, displayName))
                .collect(Collectors.toList());
        // Widget beans are placed ahead of report beans in the returned list.
        return Stream.concat(learningWidgetBeans.stream(), learningReportBeans.stream())
                .collect(Collectors.toList());
    }

    @NotNull
    private LearningResourceBean getLearningReportBean(String reportId, List<String> pathList,
                                                       String subjectId, String subjectName, String displayName) {
        // Report ids become beans of type DASHBOARD, while widget ids use WIDGET; both share the
        // entry's path list, subject and display name.
        return getLearningWidgetBean(reportId, SubjectResourceType.DASHBOARD, pathList, subjectId, subjectName, displayName);
    }

    @NotNull
    private LearningResourceBean getLearningWidgetBean(String widgetId, SubjectResourceType widget,
                                                       List<String> pathList, String subjectId,
                                                       String subjectName, String displayName) {
        // The parameter named widget is the resource type; the final argument is always an empty
        // list.
        return new LearningResourceBean(widgetId, displayName, widget, pathList, subjectId, subjectName, Collections.emptyList());
    }

    /**
     * 从报表元信息列表中选择合适的报表元信息
     *
     * @param subjectResourceMetaInfos 报表元信息列表
     * @return 合适的报表元信息
     */
    private SubjectResourceMetaInfo selectSubjectResourceMetaInfo(TaskContext context, List<SubjectResourceMetaInfo> subjectResourceMetaInfos) {
        // An empty or null list fails here, so the lookups below can safely read element 0.
        if (CollectionUtils.isEmpty(subjectResourceMetaInfos)) {
            throw new RuntimeException("subjectResourceMetaInfos is empty");
        }
        // Priority is the context's selected report id, then the first dashboard in the subject's
        // custom order, then element 0; orElseGet keeps the subject service from being queried
        // when the context already matched.
        return Optional.ofNullable(getSubjectResourceMetaInfoFromContext(context, subjectResourceMetaInfos))
                .orElseGet(() -> Optional.ofNullable(getFirstDashboardSubjectResourceMetaInfo(subjectResourceMetaInfos))
                        .orElse(subjectResourceMetaInfos.get(0)));
    }

    @Nullable
    private static SubjectResourceMetaInfo getFirstDashboardSubjectResourceMetaInfo(List<SubjectResourceMetaInfo> subjectResourceMetaInfos) {
        // Only DASHBOARD entries can match, and a duplicate id keeps its first entry. For example,
        // with custom order [w1, d2, d1] and dashboards d1 and d2, w1 is skipped as absent from
        // the map and d2 is returned.
        List<String> customOrder = getCustomOrder(subjectResourceMetaInfos);
        if (CollectionUtils.isNotEmpty(customOrder)) {
            Map<String, SubjectResourceMetaInfo> dashboardMetaMap = subjectResourceMetaInfos.stream()
                    .filter(meta -> meta.getResourceType() == SubjectResourceType.DASHBOARD)
                    .collect(Collectors.toMap(SubjectResourceMetaInfo::getId, Function.identity(), (a, b) -> a));
            for (String orderedId : customOrder) {
                SubjectResourceMetaInfo meta = dashboardMetaMap.get(orderedId);
                if (meta != null) {
                    return meta;
                }
            }
        }
        return null;
    }

    @Nullable
    private static List<String> getCustomOrder(List<SubjectResourceMetaInfo> subjectResourceMetaInfos) {
        SubjectIdsRequestBean subjectIdsRequestBean = new SubjectIdsRequestBean();
        // The subject is taken from the first metadata entry alone; subjects of any other entries
        // are not consulted for ordering.
        subjectIdsRequestBean.setSubjectIds(Collections.singletonList(subjectResourceMetaInfos.get(0).getSubjectId()));
        // The subject is queried with an admin authority built by UserAuthorityUtil, not with the
        // requesting user's authority.
        List<SimpleSubjectBean> subjectInfo = new FineSubjectServiceImpl().getSubjectInfo(subjectIdsRequestBean, UserAuthorityUtil.constructAdminAuthority());
        if (CollectionUtils.isEmpty(subjectInfo)) {
            return null;
        }
        return subjectInfo.get(0).getCustomOrder();
    }

    @Nullable
    private static SubjectResourceMetaInfo getSubjectResourceMetaInfoFromContext(TaskContext context, List<SubjectResourceMetaInfo> subjectResourceMetaInfos) {
        // The selected id is compared with equals against each metadata id; an id not in the list
        // gives null so the caller falls through to the custom order.
        Optional<String> selectedReportIdOpt = context.getContextValue("selectedReportId");
        if (selectedReportIdOpt.isPresent()) {
            String selectedReportId = selectedReportIdOpt.get();
            Optional<SubjectResourceMetaInfo> byId = subjectResourceMetaInfos.stream()
                    .filter(meta -> selectedReportId.equals(meta.getId()))
                    .findFirst();
            if (byId.isPresent()) {
                return byId.get();
            }
        }
        return null;
    }
}
