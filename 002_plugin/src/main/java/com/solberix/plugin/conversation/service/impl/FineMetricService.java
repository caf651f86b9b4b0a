/*
 * Assembles usage metrics for the conversation plugin and submits them as FocusPoint records to
 * MetricRegistry. Each commit method builds a DTO or JSON body from its arguments. It tags the
 * record with a focus point code, a target (a subject id, table name or fixed category), the user
 * name and the server IP, then submits it. Exceptions thrown inside the try blocks are logged and
 * swallowed. Work done before a try, such as building the DTO or joining feedback text, can still
 * throw to the caller. The DTO-based methods all route through commitUserOperatorMetric, which
 * serializes with ConversationMapper. Two thread pools taken at construction are exposed only
 * through getters; no commit method here submits to them.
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

/**
 * 问答插件的统计上报服务。
 * 统一维护 FocusPoint 的拼装、上报和异常日志。
 */
@AutoBind
public class FineMetricService implements MetricService {

    /**
     * Pool taken from the METRIC entry once, in the constructor, and returned by
     * getMetricTreadPool.
     */
    private final ConversationThreadPool metricTreadPool;

    /**
     * Pool taken from the METRIC_SCHEDULE entry once, in the constructor, and returned by
     * getMetricScheduleTreadPool.
     */
    private final ConversationThreadPool metricSchedulePool;

    public FineMetricService() {

        this.metricTreadPool = ConversationThreadPoolManager.METRIC.getConversationTreadPool();

        this.metricSchedulePool = ConversationThreadPoolManager.METRIC_SCHEDULE.getConversationTreadPool();
    }


    @Override
    public void commitAnalysisBreakMetric(String question, String subjectId, String subjectName, String userName) {
        // The DTO is built outside any try, so only the serialize-and-submit step in
        // commitUserOperatorMetric is guarded.
        ConversationOperatorMetricDTO metricDTO = new ConversationOperatorMetricDTO();
        metricDTO.setAction("analyseThought");
        metricDTO.setDismantlingIdeas("1");
        metricDTO.setQuery(question);
        // The subject id is normalized with getStandardSubjectId, the same form
        // commitUserOperatorMetric uses for the focus point target.
        metricDTO.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        metricDTO.setSubjectName(subjectName);
        commitUserOperatorMetric(metricDTO, userName);
    }

    @Override
    public void commitRewriteMetric(String query, String rewriteQuery, String subjectId, String subjectName,
                                    String userName) {
        ConversationOperatorMetricDTO metricDTO = new ConversationOperatorMetricDTO();
        metricDTO.setAction("rewrite");
        metricDTO.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        metricDTO.setSubjectName(getSubjectName(subjectId, subjectName));
        // The rewrite field holds a JSON string such as {"query":"q","rewriteQuery":"q2"}, not a
        // nested object.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("query", query);
        jsonObject.put("rewriteQuery", rewriteQuery);
        metricDTO.setRewrite(jsonObject.toString());
        commitUserOperatorMetric(metricDTO, userName);
    }

    @Override
    public void commitOpenPreloadSessionMetric(String query,
                                               String chatSessionId,
                                               SubjectSchemaBean subjectSchemaBean,
                                               List<String> authorizedSubjects,
                                               String userName) {
        ConversationOperatorMetricDTO conversationOperatorMetricDTO = new ConversationOperatorMetricDTO();
        conversationOperatorMetricDTO.setSessionId(chatSessionId);
        // A null subjectSchemaBean or authorizedSubjects throws here, before the guarded submit is
        // reached.
        String subjectId = subjectSchemaBean.getSubjectId();
        conversationOperatorMetricDTO.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        conversationOperatorMetricDTO.setQuery(query);
        String subjectName = subjectSchemaBean.getSubjectName();
        conversationOperatorMetricDTO.setSubjectName(getSubjectName(subjectId, subjectName));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("preload", true);
        jsonObject.put("matchTheme", getSubjectName(subjectId, subjectName));
        // preloadNum is the size of the authorized subject list. For example, three authorized
        // subjects give preloadNum 3.
        jsonObject.put("preloadNum", authorizedSubjects.size());
        conversationOperatorMetricDTO.setPreloading(jsonObject.toString());
        commitUserOperatorMetric(conversationOperatorMetricDTO, userName);
    }

    private static String getSubjectName(String subjectId, String subjectName) {
        // Returns subjectName exactly as passed.
        return subjectName;
    }

    @Override
    public void commitDocGenerateMetric(String subjectId, String userName, String input, Map<String, String> widgets, Map<String, String> fields) {
        // A GeneralOperatorMetricDto is accepted by commitUserOperatorMetric, so by Java's typing
        // it is a ConversationOperatorMetricDTO. Its subject id is stored as given, not
        // normalized.
        GeneralOperatorMetricDto generalOperatorMetricDto = new GeneralOperatorMetricDto();
        generalOperatorMetricDto.setAction("docGenerate");
        generalOperatorMetricDto.setSubjectId(subjectId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("input", input);
        jsonObject.put("widgets", widgets);
        jsonObject.put("fields", fields);
        // The counts are the map sizes. For example, two widgets and five fields give widgetCount
        // 2 and fieldCount 5. A null map throws before submission.
        jsonObject.put("widgetCount", widgets.size());
        jsonObject.put("fieldCount", fields.size());
        jsonObject.put("generateTimestamp", System.currentTimeMillis());
        generalOperatorMetricDto.setDocGenerateParams(jsonObject.toString());
        commitUserOperatorMetric(generalOperatorMetricDto, userName);
    }

    @Override
    public void commitUserOperatorMetric(ConversationOperatorMetricDTO metricDTO, String userName) {
        try {
            String body = ConversationMapper.write(metricDTO);
            // Operator metrics use code BI-FD223, targeted at the normalized form of the DTO's
            // subject id.
            FocusPoint focusPoint = FocusPoint.create("BI-FD223", ConversationSubjectUtil.getStandardSubjectId(metricDTO.getSubjectId()), Original.PLUGIN);
            focusPoint.setBody(body);
            focusPoint.setUsername(userName);
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            // Serialization and submission failures are only logged, so the caller continues.
            FineLoggerFactory.getLogger().error("metric error", e);
        }
    }

    @Override
    public void commitFeedbackMetric(String question, String tableName, String userName, Object intent,
                                     String behaviours, String chartType, List<FeedbackDetailBean> feedbackDetailBeans) {
        // Each LIKE entry becomes the text "LIKE" and every other entry contributes its detail.
        // The results are joined with commas. For example, a like plus a detail "wrong chart"
        // gives "LIKE,wrong chart", and an empty list gives "".
        String feedback = feedbackDetailBeans.stream().map(f -> {
            if (f.getFeedbackType() == FeedbackType.LIKE) {
                return "LIKE";
            } else {
                return f.getDetail();
            }
        }).collect(Collectors.joining(","));

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("question", question);
            jsonObject.put("intents", intent);
            jsonObject.put("behaviours", behaviours);
            jsonObject.put("chartType", chartType);
            jsonObject.put("feedback", feedback);
            // Feedback records are targeted at the table name rather than a subject id.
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
            // The cost is stored exactly as passed in the JSON body under code BI-FD222.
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
            // The normalized subject id appears both in the body and as the focus point target.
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
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("preloadingNum", preloadingNum);
            jsonObject.put("preloadingTheme", preloadingTheme);
            jsonObject.put("formatNum", formatNum);
            jsonObject.put("nonFuzzyNum", nonFuzzyNum);
            // The JSON key is the singular "nonFuzzyDimension", although the parameter is
            // nonFuzzyDimensions. Consumers must read that exact key.
            jsonObject.put("nonFuzzyDimension", nonFuzzyDimensions);
            // Preload configuration metrics use the fixed target "conversation_config", not a
            // subject.
            final FocusPoint focusPoint = FocusPoint.create("BI-FD224", "conversation_config", Original.PLUGIN);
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
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "view");
            jsonObject.put("page", viewPage);
            // Monitor page views always carry the action "view" and the fixed target
            // "conversation_monitor".
            final FocusPoint focusPoint = FocusPoint.create("BI-FD225", "conversation_monitor", Original.PLUGIN);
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
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("categoryNum", categoryNum);
            jsonObject.put("categoryName", categoryName);
            jsonObject.put("recQryNum", recQryNum);
            // Shares code BI-FD226 with commitModifyMetric. The two are told apart only by the
            // fixed target "conversation_recommend_card".
            final FocusPoint focusPoint = FocusPoint.create("BI-FD226", "conversation_recommend_card", Original.PLUGIN);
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
            // Copies the DTO's action, query, result list, target db and user guid into the body.
            // The DTO itself is not serialized here.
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
        // Returns the same pool instance on every call.
        return metricTreadPool;
    }

    @Override
    public ConversationThreadPool getMetricScheduleTreadPool() {
        return metricSchedulePool;
    }
}
