/*
 * Records usage metrics for the conversation plugin by building a JSON body and submitting it as a
 * focus point to the platform metric registry. Subject-based actions fill a
 * ConversationOperatorMetricDTO, normalise the subject id and, for some paths, the subject name,
 * then pass it to commitUserOperatorMetric, which serialises the whole DTO. The other commit
 * methods build a JSONObject body directly under a fixed metric code and id. Each submission
 * carries the user name and server IP, and exceptions raised while building or submitting the
 * focus point are caught and logged, so they do not reach the caller. Work done before those try
 * blocks, such as reading list or map sizes, is not guarded.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.ai.base.monitor.record.FeedbackType;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.assistant.general.dto.GeneralOperatorMetricDto;
import com.solberix.plugin.chat.dashboard.dto.metric.ChatDashboardOperatorMetricDTO;
import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.ConversationOperatorMetricDTO;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.IPFactory;
import com.fr.intelli.record.FocusPoint;
import com.fr.intelli.record.MetricRegistry;
import com.fr.intelli.record.Original;
import com.fr.json.JSONObject;
import com.fr.log.FineLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineMetricService implements MetricService {
    /**
     * Both pools are resolved once and only returned through the getters at the end of the class.
     * No method here submits work to them.
     */
    private final ConversationThreadPool metricTreadPool;
    private final ConversationThreadPool metricSchedulePool;

    /**
     * The pools are looked up when the service is instantiated, so ConversationThreadPoolManager
     * must be ready by then.
     */
    public FineMetricService() {
        this.metricTreadPool = ConversationThreadPoolManager.METRIC.getConversationTreadPool();
        this.metricSchedulePool = ConversationThreadPoolManager.METRIC_SCHEDULE.getConversationTreadPool();
    }

    @Override
    public void commitAnalysisBreakMetric(String question, String subjectId, String subjectName, String userName) {
        ConversationOperatorMetricDTO metricDTO = new ConversationOperatorMetricDTO();
        metricDTO.setAction("analyseThought");
        metricDTO.setDismantlingIdeas("1");
        metricDTO.setQuery(question);
        // The id is standardised here and standardised again in commitUserOperatorMetric when it
        // becomes the focus point id.
        metricDTO.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        metricDTO.setSubjectName(subjectName);
        commitUserOperatorMetric(metricDTO, userName);
    }

    @Override
    public void commitRewriteMetric(String query, String rewriteQuery, String subjectId, String subjectName, String userName) {
        ConversationOperatorMetricDTO metricDTO = new ConversationOperatorMetricDTO();
        metricDTO.setAction("rewrite");
        metricDTO.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        metricDTO.setSubjectName(getSubjectName(subjectId, subjectName));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("query", query);
        jsonObject.put("rewriteQuery", rewriteQuery);
        metricDTO.setRewrite(jsonObject.toString());
        commitUserOperatorMetric(metricDTO, userName);
    }

    @Override
    public void commitOpenPreloadSessionMetric(String query, String chatSessionId, SubjectSchemaBean subjectSchemaBean, List<String> authorizedSubjects, String userName) {
        ConversationOperatorMetricDTO conversationOperatorMetricDTO = new ConversationOperatorMetricDTO();
        conversationOperatorMetricDTO.setSessionId(chatSessionId);
        String subjectId = subjectSchemaBean.getSubjectId();
        conversationOperatorMetricDTO.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        conversationOperatorMetricDTO.setQuery(query);
        String subjectName = subjectSchemaBean.getSubjectName();
        conversationOperatorMetricDTO.setSubjectName(getSubjectName(subjectId, subjectName));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("preload", true);
        // 数据中心主题特殊处理，指标中记录固定值
        jsonObject.put("matchTheme", getSubjectName(subjectId, subjectName));
        // This is the count of authorized subjects, not their ids. Three authorized subjects give
        // preloadNum 3.
        jsonObject.put("preloadNum", authorizedSubjects.size());
        conversationOperatorMetricDTO.setPreloading(jsonObject.toString());
        commitUserOperatorMetric(conversationOperatorMetricDTO, userName);
    }

    /**
     * For a data-center subject id the fixed label QA_DATA_CENTER_SUBJECT replaces whatever name
     * was passed. Any other id returns subjectName as given, including null.
     */
    private static String getSubjectName(String subjectId, String subjectName) {
        return ConversationSubjectUtil.isDCSubjectId(subjectId) ? "QA_DATA_CENTER_SUBJECT" : subjectName;
    }

    @Override
    public void commitDocGenerateMetric(String subjectId, String userName, String input, Map<String, String> widgets, Map<String, String> fields) {
        GeneralOperatorMetricDto generalOperatorMetricDto = new GeneralOperatorMetricDto();
        generalOperatorMetricDto.setAction("docGenerate");
        generalOperatorMetricDto.setSubjectId(subjectId);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("input", input);
        jsonObject.put("widgets", widgets);
        jsonObject.put("fields", fields);
        jsonObject.put("widgetCount", widgets.size());
        jsonObject.put("fieldCount", fields.size());
        // The timestamp is taken when the metric is committed, not when the document was
        // generated.
        jsonObject.put("generateTimestamp", System.currentTimeMillis());
        generalOperatorMetricDto.setDocGenerateParams(jsonObject.toString());
        commitUserOperatorMetric(generalOperatorMetricDto, userName);
    }

    @Override
    public void commitUserOperatorMetric(ConversationOperatorMetricDTO metricDTO, String userName) {
        try {
            String body = ConversationMapper.write(metricDTO);
            FocusPoint focusPoint = FocusPoint.create("BI-FD223",
                    ConversationSubjectUtil.getStandardSubjectId(metricDTO.getSubjectId()), Original.PLUGIN);
            focusPoint.setBody(body);
            focusPoint.setUsername(userName);
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("metric error", e);
        }
    }


    @Override
    public void commitFeedbackMetric(String question, String tableName, String userName, Object intent, String behaviours, String chartType, List<FeedbackDetailBean> feedbackDetailBeans) {
        // The feedback list is flattened to one comma-joined string. LIKE entries become the
        // literal "LIKE" and every other type contributes its detail text, so [LIKE, a dislike
        // with detail "wrong chart"] gives "LIKE,wrong chart" and an empty list gives "". This
        // runs outside the try, so a null list throws to the caller.
        String feedback =
                feedbackDetailBeans.stream().map(f -> {
                    if (f.getFeedbackType() == FeedbackType.LIKE) {
                        return "LIKE";
                    }
                    return f.getDetail();
                }).collect(Collectors.joining(","));

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("question", question);
            jsonObject.put("intents", intent);
            jsonObject.put("behaviours", behaviours);
            jsonObject.put("chartType", chartType);
            jsonObject.put("feedback", feedback);
            // Here the table name, not a subject id, serves as the focus point id.
            FocusPoint focusPoint = FocusPoint.create("BI-FD221", tableName, Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setUsername(userName);
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("metric error", e);
        }
    }

    @Override
    public void commitQuestionCostMetric(String question, Object intents, String tableName, String userName, long cost) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("question", question);
            jsonObject.put("intents", intents);
            jsonObject.put("cost", cost);
            FocusPoint focusPoint = FocusPoint.create("BI-FD222", tableName, Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setUsername(userName);
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("metric error", e);
        }
    }

    @Override
    public void commitModifyMetric(String subjectId, String userName, String widgetId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("widgetId", widgetId);
            jsonObject.put("subjectId", ConversationSubjectUtil.getStandardSubjectId(subjectId));
            FocusPoint focusPoint = FocusPoint.create("BI-FD226", ConversationSubjectUtil.getStandardSubjectId(subjectId), Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setUsername(userName);
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("metric error", e);
        }
    }

    @Override
    public void commitPreloadMetric(int preloadingNum, String preloadingTheme, String userName, int nonFuzzyNum, String nonFuzzyDimensions, int formatNum) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("preloadingNum", preloadingNum);
            jsonObject.put("preloadingTheme", preloadingTheme);
            jsonObject.put("formatNum", formatNum);
            jsonObject.put("nonFuzzyNum", nonFuzzyNum);
            jsonObject.put("nonFuzzyDimension", nonFuzzyDimensions);
            FocusPoint focusPoint = FocusPoint.create("BI-FD224", "conversation_config", Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setUsername(userName);
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineMetricService] Save focus point error", e);
        }
    }

    @Override
    public void commitMonitorViewMetric(String viewPage, String userName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "view");
            jsonObject.put("page", viewPage);
            FocusPoint focusPoint = FocusPoint.create("BI-FD225", "conversation_monitor", Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            focusPoint.setUsername(userName);
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineMetricService] Save focus point error", e);
        }
    }

    @Override
    public void commitRecommendCardMetric(int categoryNum, String categoryName, String recQryNum, String username) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("categoryNum", categoryNum);
            jsonObject.put("categoryName", categoryName);
            jsonObject.put("recQryNum", recQryNum);
            FocusPoint focusPoint = FocusPoint.create("BI-FD226", "conversation_recommend_card", Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            focusPoint.setUsername(username);
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineMetricService] Save focus point error", e);
        }
    }

    @Override
    public void commitChatDashboardMetric(ChatDashboardOperatorMetricDTO operatorMetricDTO, String username) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", operatorMetricDTO.getAction());
            jsonObject.put("query", operatorMetricDTO.getQuery());
            jsonObject.put("resultList", operatorMetricDTO.getResultList());
            jsonObject.put("targetDb", operatorMetricDTO.getTargetDb());
            jsonObject.put("userGuid", operatorMetricDTO.getUserGuid());

            FocusPoint focusPoint = FocusPoint.create("BI-FD229", "chat_dashboard", Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setUsername(username);
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineMetricService] commitChatDashboardMetric error", e);
        }
    }

    @Override
    public ConversationThreadPool getMetricTreadPool() {
        return metricTreadPool;
    }

    @Override
    public ConversationThreadPool getMetricScheduleTreadPool() {
        return metricSchedulePool;
    }

}
