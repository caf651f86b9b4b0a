/*
 * Builds metric events for conversation features and submits them to MetricRegistry. Each event is
 * a FocusPoint with an event code, a target, a JSON body, the user name and the server IP. Several
 * commit methods fill a ConversationOperatorMetricDTO and route it through
 * commitUserOperatorMetric, which serializes the DTO as the body; the others build a JSON body
 * directly. Exceptions inside each submit block are caught and logged, so a failed submission does
 * not reach the caller, though argument handling done before the try can still throw. Two thread
 * pools are also exposed so callers can run metric work asynchronously, as the home page service
 * does.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.assistant.general.dto.GeneralOperatorMetricDto;
import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.bean.monitor.record.FeedbackType;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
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
     * Both pools are fetched once, when the instance is created, and handed out by the getters;
     * this class never submits work to them itself.
     */
    private final ConversationThreadPool metricTreadPool = ConversationThreadPoolManager.METRIC.getConversationTreadPool();
    private final ConversationThreadPool metricSchedulePool = ConversationThreadPoolManager.METRIC_SCHEDULE.getConversationTreadPool();

    // 提交分析拆解指标
    @Override
    public void commitAnalysisBreakMetric(String question, String subjectId, String subjectName, String userName) {
        // Marked as an "analyseThought" action with dismantlingIdeas "1". The subject name is
        // stored as given, without the data-center substitution that rewrite and preload apply.
        ConversationOperatorMetricDTO metricDTO = new ConversationOperatorMetricDTO();
        metricDTO.setAction("analyseThought");
        metricDTO.setDismantlingIdeas("1");
        metricDTO.setQuery(question);
        metricDTO.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        metricDTO.setSubjectName(subjectName);
        commitUserOperatorMetric(metricDTO, userName);
    }

    // 提交重写指标
    @Override
    public void commitRewriteMetric(String query, String rewriteQuery, String subjectId, String subjectName, String userName) {
        ConversationOperatorMetricDTO metricDTO = new ConversationOperatorMetricDTO();
        metricDTO.setAction("rewrite");
        metricDTO.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        metricDTO.setSubjectName(getSubjectName(subjectId, subjectName));
        // The original and rewritten queries are packed into a JSON string held in one DTO field,
        // so the body ends up holding nested JSON text.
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

        // preloadNum is the number of authorized subjects, and matchTheme uses the same resolved
        // name as the DTO's subject name.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("preload", true);
        jsonObject.put("matchTheme", getSubjectName(subjectId, subjectName));
        jsonObject.put("preloadNum", authorizedSubjects.size());
        conversationOperatorMetricDTO.setPreloading(jsonObject.toString());
        commitUserOperatorMetric(conversationOperatorMetricDTO, userName);
    }

    /**
     * A data-center subject id is reported under the fixed label "QA_DATA_CENTER_SUBJECT" instead
     * of its own name.
     */
    private static String getSubjectName(String subjectId, String subjectName) {
        return ConversationSubjectUtil.isDCSubjectId(subjectId) ? "QA_DATA_CENTER_SUBJECT" : subjectName;
    }

    @Override
    public void commitDocGenerateMetric(String subjectId, String userName, String input, Map<String, String> widgets, Map<String, String> fields) {
        // The subject id goes in unstandardized, but commitUserOperatorMetric standardizes it when
        // setting the event target.
        GeneralOperatorMetricDto generalOperatorMetricDto = new GeneralOperatorMetricDto();
        generalOperatorMetricDto.setAction("docGenerate");
        generalOperatorMetricDto.setSubjectId(subjectId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("input", input);
        jsonObject.put("widgets", widgets);
        jsonObject.put("fields", fields);
        // The map sizes are read outside any try block, so null widgets or fields throw to the
        // caller. The timestamp is in milliseconds, taken when the body is built.
        jsonObject.put("widgetCount", widgets.size());
        jsonObject.put("fieldCount", fields.size());
        jsonObject.put("generateTimestamp", System.currentTimeMillis());
        generalOperatorMetricDto.setDocGenerateParams(jsonObject.toString());
        // A GeneralOperatorMetricDto is accepted here because it is a
        // ConversationOperatorMetricDTO by type; serialization then writes its own fields as well.
        commitUserOperatorMetric(generalOperatorMetricDto, userName);
    }

    // 提交用户操作指标
    @Override
    public void commitUserOperatorMetric(ConversationOperatorMetricDTO metricDTO, String userName) {
        try {
            // The whole DTO becomes the body. The target always uses the standardized subject id,
            // even when a caller passed a raw one.
            String body = ConversationMapper.write(metricDTO);
            FocusPoint focusPoint = FocusPoint.create("BI-FD223", ConversationSubjectUtil.getStandardSubjectId(metricDTO.getSubjectId()), Original.PLUGIN);
            focusPoint.setBody(body);
            focusPoint.setUsername(userName);
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            // Any failure, including serialization, is logged as "metric error" and not rethrown.
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("metric error", e);
        }
    }

    // 提交反馈
    @Override
    public void commitFeedbackMetric(String question, String tableName, String userName, Object intent, String behaviours, String chartType, List<FeedbackDetailBean> feedbackDetailBeans) {
        // LIKE entries become "LIKE" and all others their detail text, joined by commas. For
        // example, a like plus the detail "wrong chart" gives "LIKE,wrong chart", and an empty
        // list gives "". This runs before the try, so an error here reaches the caller.
        String feedback = feedbackDetailBeans.stream().map(f -> {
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
            // The target here is the table name rather than a subject id.
            FocusPoint focusPoint = FocusPoint.create("BI-FD221", tableName, Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setUsername(userName);
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("metric error", e);
        }
    }

    // 提交问题耗时指标
    @Override
    public void commitQuestionCostMetric(String question, Object intents, String tableName, String userName, long cost) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("question", question);
            jsonObject.put("intents", intents);
            // The cost is stored exactly as the caller measured it; no unit is applied here.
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

    // 提交编辑构件指标
    @Override
    public void commitModifyMetric(String subjectId, String userName, String widgetId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("widgetId", widgetId);
            // The standardized subject id appears both in the body and as the event target.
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
            // The target is the fixed name "conversation_config", not a subject.
            FocusPoint focusPoint = FocusPoint.create("BI-FD224", "conversation_config", Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setUsername(userName);
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[SubjectPreloadService] Save focus point error", e);
        }
    }

    @Override
    public void commitMonitorViewMetric(String viewPage, String userName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "view");
            jsonObject.put("page", viewPage);
            // The body always records the action "view" plus the page the caller names, under the
            // fixed target "conversation_monitor".
            FocusPoint focusPoint = FocusPoint.create("BI-FD225", "conversation_monitor", Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            focusPoint.setUsername(userName);
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[SubjectPreloadService] Save focus point error", e);
        }
    }


    @Override
    public void commitRecommendCardMetric(int categoryNum, String categoryName, String recQryNum, String username) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("categoryNum", categoryNum);
            jsonObject.put("categoryName", categoryName);
            // recQryNum is already JSON text, so it is stored as an escaped string value, not as a
            // nested array.
            jsonObject.put("recQryNum", recQryNum);
            // Uses the same event code as commitModifyMetric, with the fixed target
            // "conversation_recommend_card" in place of a subject id.
            FocusPoint focusPoint = FocusPoint.create("BI-FD226", "conversation_recommend_card", Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            focusPoint.setUsername(username);
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[SubjectPreloadService] Save focus point error", e);
        }
    }

    @Override
    public ConversationThreadPool getMetricTreadPool() {
        // Returns the same pool instance on every call, so all asynchronous metric tasks share it.
        return metricTreadPool;
    }

    @Override
    public ConversationThreadPool getMetricScheduleTreadPool() {
        return metricSchedulePool;
    }


}
