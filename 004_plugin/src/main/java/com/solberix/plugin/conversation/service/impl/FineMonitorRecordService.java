/*
 * Persists conversation monitoring records through MonitorRepo: successful queries, failed queries
 * and user feedback, plus updates to confirmed fields. The three record methods hand their work to
 * a private bounded pool and return at once, while updateConfirmFields runs in the caller's
 * thread. For a successful query, the first resolved chart's intention is parsed into an
 * Intention. From it two helpers attach ambiguous words, found by walking the intention's JSON for
 * is_similar flags, and missing words, taken from its potential mention list. The repo then saves
 * the record together with these lists. Failures inside a task are logged, not rethrown.
 */
package com.solberix.plugin.conversation.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.bean.monitor.record.DislikeType;
import com.solberix.plugin.conversation.bean.monitor.record.FeedbackType;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorConfirmableWordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorFeedbackRecordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.conversation.bean.monitor.record.OperatorStatus;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.PotentialSemanticMention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.repository.MonitorRepo;
import com.solberix.plugin.conversation.service.MonitorRecordService;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.solberix.utils.StringUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@AutoBind
public class FineMonitorRecordService implements MonitorRecordService {

    /**
     * The repo is looked up from ConversationContext when the service is built, so MonitorRepo
     * must already be registered at that point.
     */
    private final MonitorRepo monitorRepo = ConversationContext.getBean(MonitorRepo.class);
    /**
     * Pool size runs from 2 core threads up to twice the CPU count (16 on 8 cores), with extra
     * threads retired after 30 s idle. When all threads are busy and 500 tasks are queued,
     * AbortPolicy makes execute throw RejectedExecutionException in the caller's thread, outside
     * the task's try block.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            2,
            Runtime.getRuntime().availableProcessors() * 2,
            30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(500),
            Executors.defaultThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy());

    @Override
    public void recordMonitorQuery(QuerySentence sentenceDTO, UserAuthority userAuthority, AIChatResultDTO resolvedDTO, String queryType, ConversationSubjectSession conversationSubjectSession, long timestamp) {
        // The task reads its arguments when it runs on a pool thread, not when this method
        // returns, so the objects passed in are shared with that thread.
        executor.execute(() -> {
            try {
                // A blank query id from the resolved result is replaced by a fresh UUID, so every
                // saved record still has an id.
                String queryId = StringUtils.isEmpty(resolvedDTO.getQueryId()) ? RandomUtils.getUUID() : resolvedDTO.getQueryId();
                List<AIResolvedChartDTO> resolvedCharts = resolvedDTO.getResolvedCharts();
                Intention intention = null;
                AIResolvedChartDTO aiResolvedChartDTO = null;
                // Only the first resolved chart counts. Its intention is converted by a JSON round
                // trip into the model's Intention type, and a parse failure jumps to the catch, so
                // no record is saved.
                if (!CollectionUtils.isEmpty(resolvedCharts)) {
                    aiResolvedChartDTO = resolvedCharts.get(0);
                    if (aiResolvedChartDTO.getIntention() != null) {
                        intention = ModelUtils.mapper.readValue(aiResolvedChartDTO.getIntention().toJSONString(), Intention.class);
                    }
                }
                MonitorQueryRecordBean monitorQueryRecordBean = new MonitorQueryRecordBean();
                monitorQueryRecordBean.setQueryId(queryId);
                monitorQueryRecordBean.setIntention(intention);
                monitorQueryRecordBean.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(conversationSubjectSession.getSubjectId()));
                monitorQueryRecordBean.setQueryTime(timestamp);
                monitorQueryRecordBean.setQueryType(queryType);
                monitorQueryRecordBean.setSentence(sentenceDTO);
                monitorQueryRecordBean.setUserId(userAuthority.getUserId());
                // With no resolved charts, the intention status stays null and the intention
                // itself is null.
                monitorQueryRecordBean.setIntentionStatus(aiResolvedChartDTO != null ? aiResolvedChartDTO.getStatus() : null);
                monitorQueryRecordBean.setMultipleTurn(intention != null && intention.getMultiple_turn());
                monitorQueryRecordBean.setSuccess(true);
                // Both helpers copy subjectId and queryId from the bean, so they must run after
                // those setters above; with a null intention they leave both word lists unset.
                associateDisambiguation(intention, monitorQueryRecordBean);
                // 记录缺词信息
                associateMissingWords(intention, monitorQueryRecordBean);
                // One repo call stores the query record together with any attached disambiguation
                // and missing-word lists.
                monitorRepo.saveQueryRecordWithAssociations(monitorQueryRecordBean);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("save monitor query record error: ", e);
            }
        });
    }

    @Override
    public void recordErrorMonitorQuery(QuerySentence sentenceDTO, UserAuthority userAuthority, String queryId, String queryType, ConversationSubjectSession conversationSubjectSession, String errorCode, String errorDetail, long timestamp) {
        // The error path stores no intention and no word lists, marks the record unsuccessful, and
        // keeps the error code and detail. Unlike the success path, queryId is stored as given,
        // with no UUID fallback.
        executor.execute(() -> {
            try {
                MonitorQueryRecordBean monitorQueryRecordBean = new MonitorQueryRecordBean();
                monitorQueryRecordBean.setQueryId(queryId);
                monitorQueryRecordBean.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(conversationSubjectSession.getSubjectId()));
                monitorQueryRecordBean.setQueryTime(timestamp);
                monitorQueryRecordBean.setQueryType(queryType);
                monitorQueryRecordBean.setSentence(sentenceDTO);
                monitorQueryRecordBean.setUserId(userAuthority.getUserId());
                monitorQueryRecordBean.setMultipleTurn(false);
                monitorQueryRecordBean.setSuccess(false);
                monitorQueryRecordBean.setErrorCode(errorCode);
                monitorQueryRecordBean.setErrorDetail(errorDetail);
                monitorRepo.saveQueryRecordWithAssociations(monitorQueryRecordBean);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("save monitor error record error: ", e);
            }
        });
    }

    @Override
    public void recordFeedback(String queryId, String subjectId, List<FeedbackDetailBean> feedbacks) {
        executor.execute(() -> {
            try {
                List<MonitorFeedbackRecordBean> feedbackRecordBeans = new ArrayList<>();
                // Each feedback item becomes its own record, and all of them share the given
                // queryId and subjectId.
                for (FeedbackDetailBean feedback : feedbacks) {
                    MonitorFeedbackRecordBean monitorFeedbackRecordBean = new MonitorFeedbackRecordBean();
                    monitorFeedbackRecordBean.setSubjectId(subjectId);
                    monitorFeedbackRecordBean.setQueryId(queryId);
                    if (feedback.getFeedbackType() == FeedbackType.LIKE) {
                        monitorFeedbackRecordBean.setFeedbackType(FeedbackType.LIKE);
                    } else {
                        // Any type other than LIKE, including a null type, is stored as DISLIKE.
                        monitorFeedbackRecordBean.setFeedbackType(FeedbackType.DISLIKE);
                        // The detail is mapped to a dislike type: an empty detail gives a null
                        // type, and text equal to an enum constant name (case-sensitive) gives
                        // that constant. Any other text makes valueOf throw, so the type becomes
                        // OTHER and the raw text is kept, e.g. "chart is slow" gives OTHER with
                        // that detail.
                        try {
                            if (StringUtils.isEmpty(feedback.getDetail())) {
                                monitorFeedbackRecordBean.setDislikeType(null);
                            } else {
                                monitorFeedbackRecordBean.setDislikeType(DislikeType.valueOf(feedback.getDetail()));
                            }
                        } catch (Exception e) {
                            monitorFeedbackRecordBean.setDislikeType(DislikeType.OTHER);
                            monitorFeedbackRecordBean.setDislikeDetail(feedback.getDetail());
                        }
                    }
                    feedbackRecordBeans.add(monitorFeedbackRecordBean);
                }
                // All records go to the repo in one call; an empty feedback list passes an empty
                // list.
                monitorRepo.addOrUpdateFeedbackRecordWithoutAssociations(feedbackRecordBeans);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("save monitor feedback record error: ", e);
            }
        });
    }

    @Override
    public void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeanList) {
        // This method runs synchronously; repo failures are logged and swallowed, so the caller
        // cannot tell whether the update happened.
        try {
            monitorRepo.updateConfirmFields(queryId, disambiguationBeanList);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("update monitor confirm fields error: ", e);
        }
    }

    /**
     * 设置歧义词记录信息
     *
     * @param intention         意图
     * @param queryRecordBean   监控记录
     */
    private void associateDisambiguation(Intention intention, MonitorQueryRecordBean queryRecordBean) {
        // Each occurrence of an ambiguous word yields its own UNPROCESSED record tagged
        // "Disambiguation", and repeated words are not merged. A null intention leaves the list
        // unset rather than empty.
        if (intention != null) {
            List<MonitorConfirmableWordBean> monitorConfirmableWordBeans = new ArrayList<>();
            for (String s : getDisambiguationList(intention)) {
                MonitorConfirmableWordBean monitorConfirmableWordBean = new MonitorConfirmableWordBean();
                monitorConfirmableWordBean.setWord(s);
                monitorConfirmableWordBean.setSubjectId(queryRecordBean.getSubjectId());
                monitorConfirmableWordBean.setQueryId(queryRecordBean.getQueryId());
                monitorConfirmableWordBean.setOperatorStatus(OperatorStatus.UNPROCESSED);
                monitorConfirmableWordBean.setConfirmType("Disambiguation");
                monitorConfirmableWordBeans.add(monitorConfirmableWordBean);
            }
            queryRecordBean.setDisambiguationRecordList(monitorConfirmableWordBeans);
        }
    }

    /**
     * 设置缺词记录信息
     *
     * @param intention                意图
     * @param monitorQueryRecordBean   监控记录
     */
    private void associateMissingWords(Intention intention, MonitorQueryRecordBean monitorQueryRecordBean) {
        if (intention != null) {
            List<MonitorConfirmableWordBean> monitorConfirmableWordBeans = new ArrayList<>();
            List<PotentialSemanticMention> potentialSemanticMentionList = intention.getPotential_semantic_mention_list();
            // A null or empty mention list leaves the missing-word list unset; otherwise each
            // mention becomes an UNPROCESSED record tagged "Missing".
            if (CollectionUtils.isNotEmpty(potentialSemanticMentionList)) {
                for (PotentialSemanticMention potentialSemanticMention : potentialSemanticMentionList) {
                    MonitorConfirmableWordBean monitorMissingWordRecordBean = new MonitorConfirmableWordBean();
                    monitorMissingWordRecordBean.setSubjectId(monitorQueryRecordBean.getSubjectId());
                    monitorMissingWordRecordBean.setWord(potentialSemanticMention.getMention());
                    monitorMissingWordRecordBean.setQueryId(monitorQueryRecordBean.getQueryId());
                    monitorMissingWordRecordBean.setOperatorStatus(OperatorStatus.UNPROCESSED);
                    monitorMissingWordRecordBean.setConfirmType("Missing");
                    monitorConfirmableWordBeans.add(monitorMissingWordRecordBean);
                }
                monitorQueryRecordBean.setMissingWordRecordList(monitorConfirmableWordBeans);
            }
        }
    }


    /**
     * 获取歧义词, 使用递归遍历json内的"is_similar"是否为True。
     * 如果为True，则是歧义词，取同级的"display_mention"为歧义词名称。
     * 无论是否存在is_similar，都会继续遍历子节点。
     *
     * @param intention 意图
     * @return 所有的歧义词数据
     */
    private List<String> getDisambiguationList(Intention intention) {
        try {
            // Serializing the Intention and reading it back as a tree allows a generic walk
            // without knowing the model's structure. A JsonProcessingException is wrapped in
            // RuntimeException, which the task's catch logs, and the query record is dropped.
            String s = ModelUtils.mapper.writeValueAsString(intention);
            JsonNode rootNode = ModelUtils.mapper.readTree(s);
            ArrayList<String> disambiguationList = new ArrayList<>();
            getOfJsonNode(rootNode, disambiguationList);
            return disambiguationList;
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 递归遍历json判断是否有歧义
     *
     * @param node              节点
     * @param disambiguationList 歧义词
     */
    private void getOfJsonNode(JsonNode node, List<String> disambiguationList) {
        if (node.isObject()) {
            JsonNode isSimilar = node.get("is_similar");
            if (isSimilar != null && isSimilar.asBoolean()) {
                // Any object whose is_similar is true must also carry display_mention; otherwise
                // get returns null, asText throws, and the whole query record is lost.
                disambiguationList.add(node.get("display_mention").asText());
            }
            // The walk continues into children even after a match, depth-first in field order. For
            // example
            // {"a":{"is_similar":true,"display_mention":"x","b":[{"is_similar":true,"display_mention":"y"}]}}
            // yields ["x","y"]. Scalar leaves, including the is_similar flag itself, are neither
            // objects nor arrays and are skipped.
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode childNode = node.get(fieldName);
                getOfJsonNode(childNode, disambiguationList);
            }
        } else if (node.isArray()) {
            for (JsonNode childNode : node) {
                getOfJsonNode(childNode, disambiguationList);
            }
        }
    }
}
