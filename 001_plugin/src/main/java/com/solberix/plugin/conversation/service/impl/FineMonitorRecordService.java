/*
 * Writes monitoring records for conversational queries. Each public method hands its work to a
 * shared writer thread pool and returns at once. Inside a task, any exception is logged and never
 * reaches the caller. A successful query becomes a query record holding its resolved intentions,
 * plus confirmable-word rows for the disambiguation words and missing words found in those
 * intentions, all saved together. A failed query becomes a record with an error code and detail,
 * feedback becomes like or dislike rows, and confirm-field updates are passed straight to the
 * repository.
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
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.PotentialSemanticMention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.repository.MonitorRepo;
import com.solberix.plugin.conversation.service.MonitorRecordService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.solberix.utils.StringUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Every write goes through the pool, so a caller cannot tell whether a write succeeded except from
 * the error log.
 */
@AutoBind
public class FineMonitorRecordService implements MonitorRecordService {
    /**
     * The repository is looked up once when the service is built and is shared by all submitted
     * tasks.
     */
    private final MonitorRepo monitorRepo = ConversationContext.getBean(MonitorRepo.class);

    /**
     * The pool is shared by all four public methods, and their tasks run on its threads instead of
     * the caller's.
     */
    private final ConversationThreadPool threadPool = ConversationThreadPoolManager.MONITOR_RECORD_WRITER.getConversationTreadPool();
    /**
     * The lambda keeps references to the sentence, the result and the session, so any later change
     * the caller makes to them can show up in the saved record.
     */
    @Override
    public void recordMonitorQuery(QuerySentence sentenceDTO, UserAuthority userAuthority, AIChatResultDTO resolvedDTO, String queryType, ConversationSession conversationSession, long timestamp, @Nullable String tagId) {
        threadPool.execute(() -> {
            try {
                // An empty query id is replaced by a fresh UUID, which the record and every
                // confirmable-word row then share; the caller is never told this generated id.
                String queryId = StringUtils.isEmpty(resolvedDTO.getQueryId())? RandomUtils.getUUID() : resolvedDTO.getQueryId();
                List<AIResolvedChartDTO> resolvedCharts = resolvedDTO.getResolvedCharts();

                List<Intention> intentions = new ArrayList<>();
                // Charts whose intention is null are skipped, and the origin intention of each
                // remaining chart is collected in chart order.
                if(!CollectionUtils.isEmpty(resolvedCharts)) {
                    resolvedCharts.stream().filter(r->r.getIntention() != null).map(AIResolvedChartDTO::getOriginIntention).forEach(intentions::add);
                }

                MonitorQueryRecordBean monitorQueryRecordBean = new MonitorQueryRecordBean();
                monitorQueryRecordBean.setQueryId(queryId);
                monitorQueryRecordBean.setIntention(intentions);
                // With no focused subject, orElseThrow raises AISessionNotFocusSubjectException,
                // the catch below logs it, and nothing is saved for this query.
                monitorQueryRecordBean.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(((ConversationSubjectSessionInfo) conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new)).getSubjectId()));
                monitorQueryRecordBean.setQueryTime(timestamp);
                monitorQueryRecordBean.setQueryType(queryType);
                monitorQueryRecordBean.setSentence(sentenceDTO);
                monitorQueryRecordBean.setUserId(userAuthority.getUserId());
                // Only the first chart's status is recorded; if there are no charts, or the first
                // is null, the status is null.
                monitorQueryRecordBean.setIntentionStatus(!CollectionUtils.isEmpty(resolvedCharts) && resolvedCharts.get(0) != null? resolvedCharts.get(0).getStatus() : null);
                // The multiple-turn flag comes from the first intention alone and is false when no
                // intention was collected.
                monitorQueryRecordBean.setMultipleTurn(!intentions.isEmpty() && intentions.get(0) != null && intentions.get(0).getMultiple_turn());
                monitorQueryRecordBean.setSuccess(true);
                monitorQueryRecordBean.setTagId(tagId);
                // Both association steps must run after the query and subject ids are set, because
                // they copy those ids into each word row.
                associateDisambiguation(intentions, monitorQueryRecordBean);
                associateMissingWords(intentions, monitorQueryRecordBean);
                monitorRepo.saveQueryRecordWithAssociations(monitorQueryRecordBean);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("save monitor query record error: ", e);
            }
        });
    }

    /**
     * An error record has no intentions and no word rows, and the given query id is stored as is,
     * even if it is empty.
     */
    @Override
    public void recordErrorMonitorQuery(QuerySentence sentenceDTO, UserAuthority userAuthority, String queryId, String queryType, ConversationSession conversationSession, String errorCode, String errorDetail, long timestamp) {
        threadPool.execute(() -> {
            try {
                MonitorQueryRecordBean monitorQueryRecordBean = new MonitorQueryRecordBean();
                monitorQueryRecordBean.setQueryId(queryId);
                monitorQueryRecordBean.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(((ConversationSubjectSessionInfo) conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new)).getSubjectId()));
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

    /**
     * Builds one feedback row per item and saves them all in one batch; a null feedback list fails
     * in the loop and is only logged.
     */
    @Override
    public void recordFeedback(String queryId, String subjectId, List<FeedbackDetailBean> feedbacks) {
        threadPool.execute(() -> {
            try {
                List<MonitorFeedbackRecordBean> feedbackRecordBeans = new ArrayList<>();
                for (FeedbackDetailBean feedback : feedbacks) {
                    MonitorFeedbackRecordBean monitorFeedbackRecordBean = new MonitorFeedbackRecordBean();
                    monitorFeedbackRecordBean.setSubjectId(subjectId);
                    monitorFeedbackRecordBean.setQueryId(queryId);
                    // The incoming type belongs to a different enum from the stored one, so only
                    // LIKE is mapped directly and every other value is stored as DISLIKE.
                    if(feedback.getFeedbackType() == com.solberix.plugin.ai.base.monitor.record.FeedbackType.LIKE) {
                        monitorFeedbackRecordBean.setFeedbackType(FeedbackType.LIKE);
                    } else {
                        monitorFeedbackRecordBean.setFeedbackType(FeedbackType.DISLIKE);
                        try {
                            if(StringUtils.isEmpty(feedback.getDetail())) {
                                monitorFeedbackRecordBean.setDislikeType(null);
                            } else {
                                // valueOf needs the exact, case-sensitive name of a DislikeType
                                // constant.
                                monitorFeedbackRecordBean.setDislikeType(DislikeType.valueOf(feedback.getDetail()));
                            }
                        } catch (Exception e) {
                            // Unknown detail text is kept. For example, a detail of "slow" makes
                            // valueOf throw, so the row gets OTHER with "slow" as its dislike
                            // detail.
                            monitorFeedbackRecordBean.setDislikeType(DislikeType.OTHER);
                            monitorFeedbackRecordBean.setDislikeDetail(feedback.getDetail());
                        }
                    }
                    feedbackRecordBeans.add(monitorFeedbackRecordBean);
                }
                // An empty feedback list still reaches the repository, as an empty batch.
                monitorRepo.addOrUpdateFeedbackRecordWithoutAssociations(feedbackRecordBeans);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("save monitor feedback record error: ", e);
            }
        });

    }

    /**
     * The update is asynchronous too, so it can run before or after an earlier queued record write
     * for the same query id, depending on the pool.
     */
    @Override
    public void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeanList) {
        threadPool.execute(() -> {
            try {
                monitorRepo.updateConfirmFields(queryId, disambiguationBeanList);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("update monitor confirm fields error: ", e);
            }
        });
    }

    /**
     * Creates one UNPROCESSED "Disambiguation" row per word found in the intentions; when there
     * are no intentions, an empty list is set, and a null list leaves the field unset.
     */
    private void associateDisambiguation(List<Intention> intentions, MonitorQueryRecordBean queryRecordBean) {
        if(intentions != null) {
            List<MonitorConfirmableWordBean> monitorConfirmableWordBeans = new ArrayList<>();
            List<String> disambiguationList = getDisambiguationList(intentions);
            // The log line gives the query id and the joined words, so extraction can be checked
            // without the database.
            FineLoggerFactory.getLogger().info("Extract disambiguation words, query id is [{}], disambiguation words [{}]", queryRecordBean.getQueryId(), String.join(",", disambiguationList));
            for (String s : disambiguationList) {
                MonitorConfirmableWordBean monitorConfirmableWordBean = new MonitorConfirmableWordBean();
                monitorConfirmableWordBean.setWord(s);
                monitorConfirmableWordBean.setSubjectId(queryRecordBean.getSubjectId());
                monitorConfirmableWordBean.setQueryId(queryRecordBean.getQueryId());
                monitorConfirmableWordBean.setOperatorStatus(OperatorStatus.UNPROCESSED);
                // The confirm type string is the only thing that tells these rows apart from the
                // "Missing" rows, since both use the same bean.
                monitorConfirmableWordBean.setConfirmType("Disambiguation");
                monitorConfirmableWordBeans.add(monitorConfirmableWordBean);
            }
            queryRecordBean.setDisambiguationRecordList(monitorConfirmableWordBeans);
        }
    }

    /**
     * Creates one UNPROCESSED "Missing" row per potential semantic mention across all intentions,
     * keeping intention and mention order; intentions with a null or empty mention list add
     * nothing.
     */
    private void associateMissingWords(List<Intention> intentions, MonitorQueryRecordBean monitorQueryRecordBean) {
        if(intentions != null) {
            List<MonitorConfirmableWordBean> monitorConfirmableWordBeans = new ArrayList<>();
            for (Intention intention : intentions) {
                List<PotentialSemanticMention> potentialSemanticMentionList = intention.getPotential_semantic_mention_list();
                if(CollectionUtils.isNotEmpty(potentialSemanticMentionList)) {
                    for (PotentialSemanticMention potentialSemanticMention : potentialSemanticMentionList) {
                        MonitorConfirmableWordBean monitorMissingWordRecordBean = new MonitorConfirmableWordBean();
                        monitorMissingWordRecordBean.setSubjectId(monitorQueryRecordBean.getSubjectId());
                        monitorMissingWordRecordBean.setWord(potentialSemanticMention.getMention());
                        monitorMissingWordRecordBean.setQueryId(monitorQueryRecordBean.getQueryId());
                        monitorMissingWordRecordBean.setOperatorStatus(OperatorStatus.UNPROCESSED);
                        monitorMissingWordRecordBean.setConfirmType("Missing");
                        monitorConfirmableWordBeans.add(monitorMissingWordRecordBean);
                    }
                }
            }
            // The list replaces any earlier missing-word list on the record, and it is empty
            // rather than null when no mentions exist.
            monitorQueryRecordBean.setMissingWordRecordList(monitorConfirmableWordBeans);
        }
    }

    /**
     * Each intention is written to a JSON string and read back as a tree, so the search works on
     * the serialized field names, such as is_similar and display_mention, not on Java getters.
     */
    private List<String> getDisambiguationList(List<Intention> intentions) {
        ArrayList<String> disambiguationList = new ArrayList<>();
        for (Intention intention : intentions) {
            try {
                String s = ModelUtils.mapper.writeValueAsString(intention);
                JsonNode rootNode = ModelUtils.mapper.readTree(s);
                getOfJsonNode(rootNode, disambiguationList);
            } catch (JsonProcessingException e) {
                // A serialization failure becomes an unchecked exception; recordMonitorQuery
                // catches and logs it, so the whole query record is dropped.
                throw new RuntimeException(e);
            }
        }
        return disambiguationList;
    }

    /**
     * Walks the tree depth-first. An object whose is_similar reads as true adds its
     * display_mention text before its own fields are visited, arrays recurse into each element,
     * and scalars are ignored. For example,
     * {"a":[{"is_similar":true,"display_mention":"x","b":{"is_similar":true,"display_mention":"y"}}]}
     * gives ["x","y"]. Duplicate words are kept.
     */
    private void getOfJsonNode(JsonNode node, List<String> disambiguationList) {
        if (node.isObject()) {
            // 处理对象节点
            JsonNode isSimilar = node.get("is_similar");
            // asBoolean returns false for a missing value, for false, and for most non-boolean
            // values, so those nodes add nothing but are still searched below.
            if (isSimilar != null && isSimilar.asBoolean()) {
                disambiguationList.add(node.get("display_mention").asText());
            }
            // 遍历子节点
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode childNode = node.get(fieldName);
                getOfJsonNode(childNode, disambiguationList);
            }
        } else if (node.isArray()) {
            // 处理数组节点
            for (JsonNode childNode : node) {
                getOfJsonNode(childNode, disambiguationList);
            }
        }
    }
}
