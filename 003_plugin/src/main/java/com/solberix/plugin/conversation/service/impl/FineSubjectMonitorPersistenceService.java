/*
 * Builds monitoring records for chat queries, failed queries, user feedback and confirmable words,
 * then submits each repository write to a dedicated writer thread pool. Each public method
 * assembles its beans on the calling thread and submits only the repository call as a task. The
 * exception is the empty-data check, which does its parsing inside the task as well. Successful
 * saves and updates share one builder that takes intentions from the resolved charts and attaches
 * the disambiguation and missing-word lists. Every public method wraps its work in a try/catch
 * that logs and swallows exceptions.
 */
package com.solberix.plugin.conversation.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.PotentialSemanticMention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.monitor.record.DislikeType;
import com.solberix.plugin.ai.base.monitor.record.FeedbackType;
import com.solberix.plugin.ai.base.monitor.record.MonitorConfirmableWordBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorFeedbackRecordBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.ai.base.monitor.record.OperatorStatus;
import com.solberix.plugin.ai.base.monitor.record.QueryType;
import com.solberix.plugin.ai.base.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.ai.base.repository.MonitorRepo;
import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.common.ConversationWebErrorInfoDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.service.SubjectMonitorPersistenceService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.solberix.utils.StringUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.ListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineSubjectMonitorPersistenceService implements SubjectMonitorPersistenceService {
    /**
     * Looked up once from the conversation context when the instance is built, and shared by every
     * method below.
     */
    private final MonitorRepo monitorRepo = ConversationContext.getBean(MonitorRepo.class);
    /**
     * Every repository write in this class goes through this pool's execute, never straight to the
     * repository.
     */
    private final ConversationThreadPool monitorRecordWriterThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_WRITER.getConversationTreadPool();

    /**
     * Saves a successful query. Success is always true here, and intentions, subject and word
     * lists are filled by buildMonitorQueryRecordBean. The bean is fully built before it is
     * submitted, so the task only persists a finished object.
     */
    @Override
    public void recordMonitorQuery(QuerySentence sentenceDTO,
                                   UserAuthority userAuthority,
                                   AIChatResultDTO resolvedDTO,
                                   String queryType,
                                   String subjectId,
                                   long timestamp,
                                   @Nullable String tagId,
                                   String conversationMode,
                                   QuotedContentDTO quotedContentDTO,
                                   List<DisambiguationBean> externalDisambiguation) {
        try {
            // A result without a query id still gets a record: an empty id is replaced by a random
            // UUID, and a present id is reused so later updates can find the same record.
            String queryId = StringUtils.isEmpty(resolvedDTO.getQueryId()) ? RandomUtils.getUUID() : resolvedDTO.getQueryId();
            MonitorQueryRecordBean monitorQueryRecordBean = new MonitorQueryRecordBean();
            monitorQueryRecordBean.setUserId(userAuthority.getUserId());
            monitorQueryRecordBean.setQueryTime(timestamp);
            monitorQueryRecordBean.setQueryType(QueryType.fromValue(queryType));
            monitorQueryRecordBean.setSuccess(true);
            monitorQueryRecordBean.setTagId(tagId);
            monitorQueryRecordBean.setQueryMode(conversationMode);
            buildMonitorQueryRecordBean(sentenceDTO, resolvedDTO, monitorQueryRecordBean, queryId, subjectId, quotedContentDTO, externalDisambiguation);
            // Saves the query record together with its associated word lists in one repository
            // call.
            monitorRecordWriterThreadPool.execute(() -> monitorRepo.saveQueryRecordWithAssociations(monitorQueryRecordBean));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("save monitor query record error: ", e);
        }
    }

    /**
     * Rebuilds subject, sentence, intentions and word lists for an existing record and sends them
     * as an update. User, time, query type, success and mode are not set on this bean. The
     * result's query id is used as is, with no UUID fallback.
     */
    @Override
    public void updateMonitorQuery(QuerySentence sentenceDTO, AIChatResultDTO resolvedDTO, String subjectId, QuotedContentDTO quotedContentDTO) {
        try {
            MonitorQueryRecordBean monitorQueryRecordBean = new MonitorQueryRecordBean();
            String queryId = resolvedDTO.getQueryId();
            // Null external disambiguation means only the similar words found inside the
            // intentions are attached on update.
            buildMonitorQueryRecordBean(sentenceDTO, resolvedDTO, monitorQueryRecordBean, queryId, subjectId, quotedContentDTO, null);
            monitorRecordWriterThreadPool.execute(() -> monitorRepo.updateQueryRecordWithAssociations(monitorQueryRecordBean));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("update monitor query record error: ", e);
        }
    }

    /**
     * Fills the fields that saving and updating share. For example, with no resolved charts and a
     * quoted content, intentions are empty, intention status is null and multiple turn is still
     * true because of the quote.
     */
    private void buildMonitorQueryRecordBean(QuerySentence sentenceDTO, AIChatResultDTO resolvedDTO, MonitorQueryRecordBean monitorQueryRecordBean, String queryId, String subjectId, QuotedContentDTO quotedContentDTO, List<DisambiguationBean> externalDisambiguation) {
        List<AIResolvedChartDTO> resolvedCharts = resolvedDTO.getResolvedCharts();
        List<Intention> intentions = getIntentionsFromResolvedCharts(resolvedCharts);
        monitorQueryRecordBean.setQueryId(queryId);
        monitorQueryRecordBean.setIntention(intentions);
        // The subject id is standardized before storing, and the word beans below copy this
        // standardized value.
        monitorQueryRecordBean.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        monitorQueryRecordBean.setSentence(sentenceDTO);
        // Only the first resolved chart decides the intention status.
        monitorQueryRecordBean.setIntentionStatus(!CollectionUtils.isEmpty(resolvedCharts) ? resolvedCharts.get(0).getStatus() : null);
        // Multi-turn holds when the first intention is flagged multiple_turn or when the query
        // quotes earlier content.
        monitorQueryRecordBean.setMultipleTurn((!CollectionUtils.isEmpty(intentions) && intentions.get(0).getMultiple_turn()) || (quotedContentDTO != null));
        // Must run after the query id and subject id are set, because both associate methods copy
        // those values from the record bean into every word bean.
        associateDisambiguation(intentions, monitorQueryRecordBean, externalDisambiguation);
        associateMissingWords(intentions, monitorQueryRecordBean);
    }

    /**
     * A chart is kept when getIntention is non-null, and its origin intention is what gets
     * collected. The returned list is never null and is empty when the charts are null or empty.
     */
    @NotNull
    private static List<Intention> getIntentionsFromResolvedCharts(List<AIResolvedChartDTO> resolvedCharts) {
        List<Intention> intentions = new ArrayList<>();
        if (!CollectionUtils.isEmpty(resolvedCharts)) {
            resolvedCharts.stream()
                    .filter(r -> r.getIntention() != null)
                    .map(AIResolvedChartDTO::getOriginIntention)
                    .forEach(intentions::add);
        }
        return intentions;
    }

    /**
     * Saves a failed query with success false, the given error code and detail, and the session's
     * conversation mode. Error records are never multi-turn and carry no intentions or word lists.
     */
    @Override
    public void recordErrorMonitorQuery(QuerySentence sentenceDTO,
                                        UserAuthority userAuthority,
                                        String queryId,
                                        String queryType,
                                        ConversationSession conversationSession,
                                        String errorCode,
                                        String errorDetail,
                                        long timestamp) {
        try {
            MonitorQueryRecordBean monitorQueryRecordBean = new MonitorQueryRecordBean();
            monitorQueryRecordBean.setQueryId(queryId);
            // Subject lookup order: the history round for this query id when its subject is
            // non-empty, otherwise the session's focusing subject. If neither exists,
            // AISessionNotFocusSubjectException is thrown, the catch logs it, and no record is
            // submitted.
            String subjectId = conversationSession.getHistoryRoundByQueryId(queryId)
                    .map(ConversationHistoryRound::getSubjectId)
                    .filter(StringUtils::isNotEmpty)
                    .orElseGet(() -> conversationSession.getFocusingSubject()
                            .map(ConversationSubjectSessionInfo::getSubjectId)
                            .orElseThrow(AISessionNotFocusSubjectException::new)
                    );

            monitorQueryRecordBean.setSubjectId(ConversationSubjectUtil.getStandardSubjectId(subjectId));
            monitorQueryRecordBean.setQueryTime(timestamp);
            monitorQueryRecordBean.setQueryType(QueryType.fromValue(queryType));
            monitorQueryRecordBean.setSentence(sentenceDTO);
            monitorQueryRecordBean.setUserId(userAuthority.getUserId());
            monitorQueryRecordBean.setMultipleTurn(false);
            monitorQueryRecordBean.setSuccess(false);
            monitorQueryRecordBean.setErrorCode(errorCode);
            monitorQueryRecordBean.setErrorDetail(errorDetail);
            monitorQueryRecordBean.setQueryMode(conversationSession.getConversationMode());
            monitorRecordWriterThreadPool.execute(() -> monitorRepo.saveQueryRecordWithAssociations(monitorQueryRecordBean));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("save monitor error record error: ", e);
        }
    }

    /**
     * Turns each feedback detail into one record for the given query and subject, and writes them
     * all in one batch.
     */
    @Override
    public void recordFeedback(String queryId, String subjectId, List<FeedbackDetailBean> feedbacks) {
        try {
            List<MonitorFeedbackRecordBean> feedbackRecordBeans = new ArrayList<>();
            for (FeedbackDetailBean feedback : feedbacks) {
                MonitorFeedbackRecordBean monitorFeedbackRecordBean = new MonitorFeedbackRecordBean();
                monitorFeedbackRecordBean.setSubjectId(subjectId);
                monitorFeedbackRecordBean.setQueryId(queryId);
                // Any type other than LIKE, including a null type, is stored as DISLIKE.
                if (feedback.getFeedbackType() == FeedbackType.LIKE) {
                    monitorFeedbackRecordBean.setFeedbackType(FeedbackType.LIKE);
                } else {
                    monitorFeedbackRecordBean.setFeedbackType(FeedbackType.DISLIKE);
                    try {
                        // An empty detail stores a dislike without a type.
                        if (StringUtils.isEmpty(feedback.getDetail())) {
                            monitorFeedbackRecordBean.setDislikeType(null);
                        } else {
                            // valueOf only accepts the exact constant name. A detail that matches
                            // no DislikeType name throws, and the catch stores it as OTHER with
                            // the raw detail text kept as the dislike detail.
                            monitorFeedbackRecordBean.setDislikeType(DislikeType.valueOf(feedback.getDetail()));
                        }
                    } catch (Exception e) {
                        monitorFeedbackRecordBean.setDislikeType(DislikeType.OTHER);
                        monitorFeedbackRecordBean.setDislikeDetail(feedback.getDetail());
                    }
                }
                feedbackRecordBeans.add(monitorFeedbackRecordBean);
            }
            // The list is fully built before submission, so one failing detail never leaves a
            // partial batch.
            monitorRecordWriterThreadPool.execute(() -> monitorRepo.addOrUpdateFeedbackRecordWithoutAssociations(feedbackRecordBeans));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("save monitor feedback record error: ", e);
        }
    }

    @Override
    public void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeanList) {
        try {
            // Passes the query id and disambiguation choices straight to the repository on the
            // writer pool, with no transformation.
            monitorRecordWriterThreadPool.execute(() -> monitorRepo.updateConfirmFields(queryId, disambiguationBeanList));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("update monitor confirm fields error: ", e);
        }
    }

    /**
     * Marks a query as a data error when its charts return no rows.
     */
    @Override
    public void recordEmptyDataMonitorRecordIfNecessary(String queryId, AIChatResultDTO resolvedDTO, UserAuthority userAuthority) {
        try {
            // Parser lookup and parsing of every chart's origin data both run inside the task, off
            // the calling thread.
            monitorRecordWriterThreadPool.execute(() -> {
                BIResultParserResolver parserResolver = ConversationContext.getBean(BIResultParserResolver.class);
                // allMatch on an empty chart list is true, so a result with no resolved charts is
                // also marked as empty data.
                boolean isEmptyData = resolvedDTO.getResolvedCharts()
                        .stream()
                        .allMatch(
                                chart -> is2DListEmpty(parserResolver.parse(chart.getOriginData(), null).getItems())
                        );
                if (isEmptyData) {
                    // Records the fixed code "0011" with a localized message for the acting user.
                    monitorRepo.updateError(
                            queryId,
                            "0011",
                            ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Monitor_Query_Record_Result_Status_Data_Exception"),
                            userAuthority);
                }
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("update monitor confirm fields error: ", e);
        }
    }

    @Override
    public void updateErrorMonitorRecord(String queryId, ConversationWebErrorInfoDTO errorInfo, UserAuthority userAuthority) {
        try {
            // Copies the code and message from the web error info into the existing record on the
            // writer pool.
            monitorRecordWriterThreadPool.execute(() -> monitorRepo.updateError(
                    queryId,
                    errorInfo.getErrorCode(),
                    errorInfo.getErrorMessage(),
                    userAuthority
            ));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("update error monitor confirm fields error: ", e);
        }
    }

    /**
     * True for a null or empty outer list, or when every row is empty. For example, [[], []] gives
     * true, while [[], [1]] gives false.
     */
    private static boolean is2DListEmpty(List<List<Object>> items) {
        return CollectionUtils.isEmpty(items) || items.stream().allMatch(CollectionUtils::isEmpty);
    }

    /**
     * Builds one disambiguation list from two sources, first the words flagged similar anywhere
     * inside the intentions, then the external disambiguation beans. Every entry starts
     * UNPROCESSED with confirm type "Disambiguation". When intentions is non-null the list is
     * always set, possibly empty, and it replaces any earlier list on the bean.
     */
    private void associateDisambiguation(List<Intention> intentions,
                                         MonitorQueryRecordBean queryRecordBean,
                                         List<DisambiguationBean> externalDisambiguation) {
        if (intentions != null) {
            List<MonitorConfirmableWordBean> monitorConfirmableWordBeans = new ArrayList<>();
            List<String> disambiguationList = getDisambiguationList(intentions);
            // Only words taken from the intentions are logged, not the external ones.
            FineLoggerFactory.getLogger().info("Extract disambiguation words, query id is [{}], disambiguation words [{}]", queryRecordBean.getQueryId(), String.join(",", disambiguationList));
            for (String s : disambiguationList) {
                // Intention-derived entries carry only word, subject, query id, status and type.
                // Field, model and table details come only from external beans.
                MonitorConfirmableWordBean monitorConfirmableWordBean = new MonitorConfirmableWordBean();
                monitorConfirmableWordBean.setWord(s);
                monitorConfirmableWordBean.setSubjectId(queryRecordBean.getSubjectId());
                monitorConfirmableWordBean.setQueryId(queryRecordBean.getQueryId());
                monitorConfirmableWordBean.setOperatorStatus(OperatorStatus.UNPROCESSED);
                monitorConfirmableWordBean.setConfirmType("Disambiguation");
                monitorConfirmableWordBeans.add(monitorConfirmableWordBean);
            }
            // emptyIfNull lets a null external list, as passed by the update path, add nothing
            // instead of failing.
            ListUtils.emptyIfNull(externalDisambiguation)
                    .forEach(
                            disambiguation -> {
                                MonitorConfirmableWordBean monitorQueryRecordBean = new MonitorConfirmableWordBean();
                                monitorQueryRecordBean.setSubjectId(queryRecordBean.getSubjectId());
                                monitorQueryRecordBean.setWord(disambiguation.getWord());
                                monitorQueryRecordBean.setQueryId(queryRecordBean.getQueryId());
                                monitorQueryRecordBean.setOperatorStatus(OperatorStatus.UNPROCESSED);
                                monitorQueryRecordBean.setConfirmType("Disambiguation");
                                monitorQueryRecordBean.setFieldName(disambiguation.getFieldName());
                                monitorQueryRecordBean.setTransferName(disambiguation.getTransferName());
                                monitorQueryRecordBean.setIgnored(disambiguation.isIgnored());
                                monitorQueryRecordBean.setModelId(disambiguation.getModelId());
                                monitorQueryRecordBean.setTableId(disambiguation.getTableId());
                                monitorQueryRecordBean.setWordType(disambiguation.getWordType());
                                monitorQueryRecordBean.setUserId(disambiguation.getUserId());
                                monitorQueryRecordBean.setDimensionEnum(disambiguation.getDimensionEnum());
                                monitorConfirmableWordBeans.add(monitorQueryRecordBean);
                            }
                    );
            queryRecordBean.setDisambiguationRecordList(monitorConfirmableWordBeans);
        }
    }

    /**
     * Each potential semantic mention of every intention becomes one entry with confirm type
     * "Missing", in intention order. Intentions without mentions add nothing, and the list is set
     * even when empty.
     */
    private void associateMissingWords(List<Intention> intentions, MonitorQueryRecordBean monitorQueryRecordBean) {
        if (intentions != null) {
            List<MonitorConfirmableWordBean> monitorConfirmableWordBeans = new ArrayList<>();
            for (Intention intention : intentions) {
                List<PotentialSemanticMention> potentialSemanticMentionList = intention.getPotential_semantic_mention_list();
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
                }
            }
            monitorQueryRecordBean.setMissingWordRecordList(monitorConfirmableWordBeans);
        }
    }

    /**
     * Each intention is serialized with the shared mapper and read back as a tree, so the
     * recursive walk can find similarity flags at any nesting depth without knowing the Java
     * structure.
     */
    private List<String> getDisambiguationList(List<Intention> intentions) {
        ArrayList<String> disambiguationList = new ArrayList<>();
        for (Intention intention : intentions) {
            try {
                String s = ModelUtils.mapper.writeValueAsString(intention);
                JsonNode rootNode = ModelUtils.mapper.readTree(s);
                getOfJsonNode(rootNode, disambiguationList);
            } catch (JsonProcessingException e) {
                // A serialization failure becomes an unchecked exception. It propagates through
                // the builder to the public method's catch, so that query record is not submitted.
                throw new RuntimeException(e);
            }
        }
        // Words appear in intention order, and within each intention in tree traversal order, with
        // no removal of duplicates.
        return disambiguationList;
    }

    // Walks the JSON tree recursively and collects "display_mention" of every object flagged "is_similar".
    private void getOfJsonNode(JsonNode node, List<String> disambiguationList) {
        if (node.isObject()) {
            JsonNode isSimilar = node.get("is_similar");
            // asBoolean also treats a textual "true" as set, and a missing field is skipped.
            if (isSimilar != null && isSimilar.asBoolean()) {
                // The display_mention text is taken from the same object that carries the flag.
                disambiguationList.add(node.get("display_mention").asText());
            }
            // Children are visited even after a match, so nested flagged objects are collected
            // too. For example,
            // {"a":{"is_similar":true,"display_mention":"x"},"b":[{"is_similar":true,"display_mention":"y"}]}
            // yields x then y.
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode childNode = node.get(fieldName);
                getOfJsonNode(childNode, disambiguationList);
            }
        } else if (node.isArray()) {
            // Array elements are walked in order, and scalar nodes end the recursion.
            for (JsonNode childNode : node) {
                getOfJsonNode(childNode, disambiguationList);
            }
        }
    }
}
