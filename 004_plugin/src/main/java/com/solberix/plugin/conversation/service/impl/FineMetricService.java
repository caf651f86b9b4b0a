/*
 * Builds usage events for the conversation feature and submits them to the platform metric
 * registry as FocusPoint records. Each commit method packs its arguments into a JSON body, then
 * wraps that body in a FocusPoint with an event code, a target (a subject id, a table name or a
 * fixed label), the user name and the server IP, and submits it. The body is either a hand-built
 * JSONObject or a serialized ConversationOperatorMetricDTO. Three methods fill a DTO and route it
 * through commitUserOperatorMetric. Exceptions thrown inside the build-and-submit block are logged
 * and not rethrown. The two thread pools are only handed out through getters; no method here
 * submits work to them.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.bean.monitor.record.FeedbackType;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.ConversationOperatorMetricDTO;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.thread.ConversationTreadPool;
import com.solberix.plugin.conversation.thread.ConversationTreadPoolManager;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.IPFactory;
import com.fr.intelli.record.FocusPoint;
import com.fr.intelli.record.MetricRegistry;
import com.fr.intelli.record.Original;
import com.fr.json.JSONObject;
import com.fr.log.FineLoggerFactory;

import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class FineMetricService implements MetricService {
    /**
     * Both pools are taken from the pool manager once, when the service is built, and the getters
     * below return these same instances.
     */
    private final ConversationTreadPool metricTreadPool = ConversationTreadPoolManager.METRIC.getConversationTreadPool();
    private final ConversationTreadPool metricSchedulePool = ConversationTreadPoolManager.METRIC_SCHEDULE.getConversationTreadPool();

    @Override
    public void commitAnalysisBreakMetric(String question, String subjectId, String subjectName, String userName) {
        ConversationOperatorMetricDTO metricDTO = new ConversationOperatorMetricDTO();
        metricDTO.setAction("analyseThought");
        metricDTO.setDismantlingIdeas("1");
        // Both the session id and the subject id carry subjectId in this event; the caller's user
        // name is applied later by commitUserOperatorMetric.
        metricDTO.setSessionId(subjectId);
        metricDTO.setQuery(question);
        metricDTO.setSubjectId(subjectId);
        metricDTO.setSubjectName(subjectName);
        commitUserOperatorMetric(metricDTO, userName);
    }

    @Override
    public void commitRewriteMetric(String query, String rewriteQuery, String subjectId, String subjectName, String userName) {
        ConversationOperatorMetricDTO metricDTO = new ConversationOperatorMetricDTO();
        metricDTO.setAction("rewrite");
        metricDTO.setSubjectId(subjectId);
        metricDTO.setSubjectName(subjectName);
        // 将query和rewrite组成json， query和rewriteQuery
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("query", query);
        jsonObject.put("rewriteQuery", rewriteQuery);
        // The rewrite field holds a JSON string, for example
        // {"query":"sales","rewriteQuery":"sales by month"}, rather than a nested object.
        metricDTO.setRewrite(jsonObject.toString());
        commitUserOperatorMetric(metricDTO, userName);
    }

    @Override
    public void commitOpenPreloadSessionMetric(String query, String chatSessionId, SubjectSchemaBean subjectSchemaBean, List<String> authorizedSubjects, String userName) {
        ConversationOperatorMetricDTO conversationOperatorMetricDTO = new ConversationOperatorMetricDTO();
        conversationOperatorMetricDTO.setSessionId(chatSessionId);
        conversationOperatorMetricDTO.setSubjectId(subjectSchemaBean.getSubjectId());
        conversationOperatorMetricDTO.setQuery(query);
        conversationOperatorMetricDTO.setSubjectName(subjectSchemaBean.getSubjectName());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("preload", true);
        // Data-center subjects are reported under the constant label QA_DATA_CENTER_SUBJECT, so
        // their themes group together; any other subject is reported by its name.
        jsonObject.put("matchTheme", ConversationSubjectUtil.isDCSubjectId(subjectSchemaBean.getSubjectId()) ? "QA_DATA_CENTER_SUBJECT" : subjectSchemaBean.getSubjectName());
        // preloadNum is the size of the authorized-subject list. A null list, or a null
        // subjectSchemaBean above, throws here in the caller's thread, before the try in
        // commitUserOperatorMetric is reached.
        jsonObject.put("preloadNum", authorizedSubjects.size());
        conversationOperatorMetricDTO.setPreloading(jsonObject.toString());
        commitUserOperatorMetric(conversationOperatorMetricDTO, userName);
    }

    /**
     * Shared submit path for DTO-based events: the whole DTO is serialized by ConversationMapper
     * into the body, and the DTO's subject id becomes the FocusPoint target.
     */
    @Override
    public void commitUserOperatorMetric(ConversationOperatorMetricDTO metricDTO, String userName) {
        try {
            String body = ConversationMapper.write(metricDTO);
            FocusPoint focusPoint = FocusPoint.create("BI-FD223", metricDTO.getSubjectId(), Original.PLUGIN);
            focusPoint.setBody(body);
            focusPoint.setUsername(userName);
            // The IP is the server's own address from IPFactory, not the client's, so every event
            // from one node carries the same IP.
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("metric error", e);
        }
    }

    @Override
    public void commitFeedbackMetric(String question, String tableName, String userName, Object intent, String behaviours, String chartType, List<FeedbackDetailBean> feedbackDetailBeans) {
        // Feedback items collapse to one comma-joined string. A LIKE item becomes "LIKE" and any
        // other item contributes its detail text, so [LIKE, dislike "WRONG_CHART"] gives
        // "LIKE,WRONG_CHART". An empty list gives "". This stream runs outside the try, so a null
        // list throws to the caller.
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
            // intent is an untyped Object; its JSON form is whatever JSONObject makes of the
            // runtime type passed in.
            jsonObject.put("intents", intent);
            jsonObject.put("behaviours", behaviours);
            jsonObject.put("chartType", chartType);
            jsonObject.put("feedback", feedback);
            // This event is keyed by table name rather than by subject id.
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
            // cost is stored as the raw long the caller passes; no unit or conversion is applied
            // here.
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
            jsonObject.put("subjectId", subjectId);
            // subjectId appears twice: as the FocusPoint target and again inside the body next to
            // widgetId.
            FocusPoint focusPoint = FocusPoint.create("BI-FD226", subjectId, Original.PLUGIN);
            focusPoint.setBody(jsonObject.toString());
            focusPoint.setUsername(userName);
            focusPoint.setIp(IPFactory.INSTANCE.getServerIP());
            MetricRegistry.getMetric().submit(focusPoint);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("metric error", e);

        }
    }

    /**
     * 保存预加载监控记录
     *
     * @param preloadingNum      预加载数量
     * @param preloadingTheme    预加载主题
     * @param userName           用户名
     * @param nonFuzzyNum        非模糊字段数量
     * @param nonFuzzyDimensions 非模糊维度
     * @param formatNum          格式化数量
     */
    @Override
    public void commitPreloadMetric(int preloadingNum, String preloadingTheme, String userName, int nonFuzzyNum, String nonFuzzyDimensions, int formatNum) {
        // The target is the fixed label conversation_config, so preload records are not tied to a
        // subject. Note that the body key is nonFuzzyDimension (singular), and readers of the
        // record must use that key.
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
            FineLoggerFactory.getLogger().error("[SubjectPreloadService] Save focus point error", e);
        }
    }

    /**
     * 保存监控页面浏览监控记录
     *
     * @param viewPage 浏览页面
     * @param userName 用户名
     */
    @Override
    public void commitMonitorViewMetric(String viewPage, String userName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "view");
            jsonObject.put("page", viewPage);
            // The target is the fixed label conversation_monitor, and action is always "view";
            // only the page name varies between records.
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
            // recQryNum is written as the string the caller supplies, not as a number, unlike
            // categoryNum above.
            jsonObject.put("recQryNum", recQryNum);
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
    public ConversationTreadPool getMetricTreadPool() {
        return metricTreadPool;
    }

    @Override
    public ConversationTreadPool getMetricScheduleTreadPool() {
        return metricSchedulePool;
    }
}
