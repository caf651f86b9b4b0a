/*
 * Runs first for a conversational query and decides whether the question can go straight on or
 * must be clarified with the user. realExecute records the incoming round in the session history
 * and may answer at once from a data-center analysis plan. Otherwise it picks the subject or
 * subjects the question belongs to, through LLM ranking when the session has several subjects, and
 * builds one clarification form per subject from knowledge rules and sentence analysis. Results
 * pass to later steps through TaskContext keys: needIntentConfirm, rankSubjectResult,
 * subjectId2DisambiguationByKnowledge and matchedAndForceKnowledgeBeans. needConfirm reads
 * needIntentConfirm after realExecute has run, and confirm stores the user's answer under
 * intentConfirmForm.
 */
package com.solberix.plugin.conversation.task.query;

import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.session.HistoryRound;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.ai.base.utils.QuerySentenceUtil;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.bean.RankSubjectResultBean;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.copilot.SchemaLinkResponse;
import com.solberix.plugin.conversation.bean.copilot.SubjectSelectResponseBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCAnalysisPlanService;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.dto.task.IntentClarificationSubjectFormDTO;
import com.solberix.plugin.conversation.exception.session.AIQueryHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.service.query.data.DataQueryService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationHistorySnapshot;
import com.solberix.plugin.conversation.task.utils.QueryRecordUtils;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.type.EffectRule;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * 基于Query询问清晰意图
 * 匹配业务主题及知识消歧，若无候选和歧义则直接使用当前session所选业务主题
 */
public class IntentClarificationTask extends AbstractTask {

    /**
     * The service fields are looked up from ConversationContext each time an instance is created,
     * so these beans must already be registered when the task is built.
     */
    private final DataQueryService dataQueryService = ConversationContext.getBean(DataQueryService.class);

    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);

    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);

    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);

    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    // Bound only where the data center is (DCCondition), else null.
    private final DCAnalysisPlanService analysisPlanService = ConversationContext.getBeanIfPresent(DCAnalysisPlanService.class);

    // 静态变量会话历史service
    private static final ConversationSessionHistoryService sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);

    /**
     * Drives the whole clarification: history bookkeeping, quoted-focus switch, analysis-plan
     * shortcut, subject selection, then form building. Each branch fills subjectOptions and
     * subjectIdToQuerySentenceMap, which the form builder pairs by subject id.
     */
    @Override
    protected void realExecute(TaskContext context) throws Exception {
        Locale userLocale = context.getLocale();
        // A missing "sentence" context value is a hard failure, because every later step works on
        // this QuerySentence.
        QuerySentence querySentence = (QuerySentence) context.getContextValue("sentence").orElseThrow(() -> new RuntimeException("query sentence missing"));
        String query = querySentence.getQuery();
        ConversationChatSession session = (ConversationChatSession) context.getSession();
        // An empty current round means this is the session's first question, so the title is taken
        // from it: a 45-character query becomes its first 30 characters, and a 12-character query
        // is used whole.
        if (!session.getCurrentRound().isPresent()) {
            String title = querySentence.getQuery().substring(0, Math.min(querySentence.getQuery().length(), 30));
            session.setTitle(title);
        }
        HistoryRound currentRound = context.getCurrentRound();
        // Without a current round in the context, the history, snapshot and read-status updates
        // are all skipped.
        if (currentRound != null) {
            // 例行先更新历史以及信息
            ConversationHistoryRound conversationHistoryRound = (ConversationHistoryRound) currentRound;
            // The round is added before the snapshot is saved, so the snapshot is built from the
            // session after this addition.
            session.addHistoryRound(conversationHistoryRound);
            // 新增快照
            session.getCurrentRound().ifPresent(f -> sessionHistoryService.saveHistorySnapshot(session.getChatSessionId(), (ConversationHistorySnapshot) f.toSnapshot()));
            // 保存会话历史记录
            sessionHistoryService.updateHistoryItemContext(session, context.getQueryId());
            // 新增会话历史已读状态
            sessionHistoryService.addOrUpdateHistoryReadStatus(session.getChatSessionId(), context.getQueryId(), QueryStatus.PROCESSING, false, context.getUserAuthority());
        }
        // Epoch milliseconds, stored for later tasks to read.
        context.putContextValue("conversationStartTime", System.currentTimeMillis());
        // Quoted content is optional; null means the user asked a fresh question rather than
        // following up a previous round.
        QuotedContentDTO quotedContent = (QuotedContentDTO) context.getContextValue("quotedContent").orElse(null);
        // 如果是引用，直接切焦点并用缓存STM/LTM
        switchFocusSubjectIfQuoted(quotedContent, session);
        // This bean is used three times: for the question text shown below, to skip multi-subject
        // matching when a sentence is quoted, and as input to knowledge linking.
        AIQuotedContentBean aiQuotedContentBean = queryAssistant.buildAIQuotedContentBean(session, quotedContent);
        // 输出问题描述
        thinking(context, normalQuery(query, userLocale, aiQuotedContentBean));
        // 数据中心主题：命中分析方案的问题以方案的图表作答，其余照常澄清
        if (answerByAnalysisPlan(context, session, querySentence)) {
            // answerByAnalysisPlan has already sent the answer and interrupted the remaining
            // tasks, so nothing else here may run.
            return;
        }
        // Both collections start empty and are filled by exactly one of the branches below; the
        // form builder only produces forms for options that also have a sentence in the map.
        List<SubjectOptionDTO> subjectOptions = new ArrayList<>();
        Map<String, QuerySentence> subjectIdToQuerySentenceMap = new HashMap<>();
        // Ranking results from an earlier question are cleared so they cannot leak into this
        // round.
        session.getSessionContext().setSubjectOptionInfo(null);
        session.getSessionContext().setAiRankSubjectResult(null);
        // Ranking runs only when the session has several subjects and nothing was quoted; a quoted
        // round already fixed the subject through switchFocusSubjectIfQuoted.
        if (session.isMultiSubjects() && aiQuotedContentBean.getQuotedSentence() == null) { // 提问时选了stm/ltm，可以跳过多主题的匹配
            // 如果一次就能完美匹配上，也不需要再加询问语法和编辑语法了
            SubjectSelectResponseBean selectSubjectResponse = dataQueryService.performLLMRankSubject(querySentence, session, context.getLocale());
            // A validated one-shot answer skips the ranking and grammar path entirely and leaves
            // exactly one subject option.
            if (dataQueryService.validateLLMSelectSubjectResponse(selectSubjectResponse, session)) {
                // 一次完美选中了主题，直接使用
                session.switchFocusingSubject(selectSubjectResponse.getSubjectId());
                // 展示主题匹配提示
                String subjectName = getSubjectName(session, subjectOptions);
                thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Subject_Match_By_Knowledge") + subjectName + "\n\n");
                if (StringUtils.isNotEmpty(selectSubjectResponse.getMessage())) {
                    thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Match_Knowledge") + selectSubjectResponse.getMessage() + "\n\n");
                }
                // 适配转换符号，表达式切换
                querySentence = queryAssistant.cutIfNeeded(querySentence, session, selectSubjectResponse.getSubjectId(), AIFunction.CONVERSATION);
                // 添加进最终的map，不然意图澄清找不到query sentence
                subjectIdToQuerySentenceMap.put(selectSubjectResponse.getSubjectId(), querySentence);
            } else {
                // subjectOptions里没有东西，由排序结果填充
                RankSubjectResultBean rankSubjectResultBean = dataQueryService.rankAndSwitchSubject(ResponseStrategy.GRAMMAR, session.getSessionId(), querySentence, userLocale);
                ConversationSubjectSessionInfo conversationSubjectSessionInfo = session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
                subjectOptions.addAll(rankSubjectResultBean.getSubjectOptions());

                // 展示主题消歧给用户。有历史主题消歧结果且此时有匹配主题，展示历史主题
                boolean hasDisambiguation = true;
                // When an earlier subject disambiguation was reused, the message is formatted with
                // the query and the subject name twice.
                if (rankSubjectResultBean.isMatchSubjectDisambiguation()) {
                    String subjectName = conversationSubjectSessionInfo.getSchemaBean().getSubjectName();
                    String text = String.format(getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Match_History_Subject"), query, subjectName, subjectName);
                    thinking(context, text);
                }
                // 如果ai拒绝回答了
                if (isRefused(rankSubjectResultBean)) {
                    // 拒绝 + 中断session
                    refuse(context);
                    return;
                }

                // Both checks require a non-null AI rank result, so ranking results without one
                // always fall through to clarification.
                if (matchSingleSubject(subjectOptions, rankSubjectResultBean)
                        || matchSubjectHistoryDisambigutaion(rankSubjectResultBean)) {
                    // 规则匹配一个subject，或命中历史主题消歧时，ai会给出唯一的sentence选择
                    List<QuerySentence> rankedSentences = rankSubjectResultBean.getAiRankResult().getRankedSentences();
                    // Only exactly one ranked sentence can skip clarification; two or more keep
                    // hasDisambiguation true.
                    if (rankedSentences.size() == 1) {
                        querySentence = rankedSentences.get(0);
                        List<DisambiguationBean> disambiguationBeanList = QuerySentenceUtil.extractDisambiguationList(querySentence, conversationSubjectSessionInfo.getSchemaBean(), context.getLocale(), session.getDisambiguationBeans());
                        // In this case the chosen sentence is not put into
                        // subjectIdToQuerySentenceMap, so the form builder finds no sentence for
                        // this subject and the stored rankSubjectResult carries the sentence
                        // forward instead.
                        if (disambiguationBeanList.isEmpty()) {
                            // if no need intent disambiguation, use the sentence directly, don't lose the parsed date range.
                            context.putContextValue("rankSubjectResult", rankSubjectResultBean);
                            hasDisambiguation = false;
                        }
                    }
                }

                // Every ranked sentence is keyed by its subject id; a later sentence with the same
                // subject id replaces an earlier one.
                if (hasDisambiguation) {
                    if (rankSubjectResultBean.getAiRankResult() != null) {
                        rankSubjectResultBean.getAiRankResult().getRankedSentences()
                                .forEach((sentence) -> {
                                    QuerySentence sentence1 = subjectIdToQuerySentenceMap.put(sentence.getSubjectId(), sentence);
                                });
                    }
                    // Set true here, but it can still be reset to false at the end when there is
                    // only one option and no form carries any ambiguity.
                    context.putContextValue("needIntentConfirm", true);
                    context.putContextValue("rankSubjectResult", rankSubjectResultBean);
                }
            }
        } else {
            // Single-subject path (one subject, or a quoted sentence): the focused subject is the
            // only option, and it throws if the session has no focus.
            ConversationSubjectSessionInfo conversationSubjectSessionInfo = session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
            SubjectOptionDTO subjectOptionDTO = new SubjectOptionDTO();
            subjectOptionDTO.setSubjectId(conversationSubjectSessionInfo.getSubjectId());
            subjectOptionDTO.setSubjectName(conversationSubjectSessionInfo.getSchemaBean().getSubjectName());
            subjectOptions.add(subjectOptionDTO);
            // The map is keyed by the sentence's own subject id, while the option uses the focused
            // subject's id; the form builder looks sentences up by the option's id, or by any
            // data-center id for data-center options.
            subjectIdToQuerySentenceMap.put(querySentence.getSubjectId(), querySentence);
        }

        // 将搜索出的知识消歧展示
        Map<String, List<DisambiguationBean>> subjectId2DisambiguationByKnowledge = new HashMap<>();
        List<IntentClarificationSubjectFormDTO> formList = buildIntentClarificationSubjectForms(subjectOptions, subjectIdToQuerySentenceMap, aiQuotedContentBean, session, context, subjectId2DisambiguationByKnowledge);
        // 单一主题且没有任何歧义时无需意图澄清
        if (subjectOptions.size() < 2 && formList.stream().allMatch(f -> CollectionUtils.isEmpty(f.getDisambiguationList()))) {
            // True only for the unique-sentence case above: rankSubjectResult was stored while
            // needIntentConfirm was never set to true.
            boolean rankedWithoutAmbiguity = context.getContextValue("rankSubjectResult").isPresent() && !(boolean) context.getContextValue("needIntentConfirm").orElse(false);
            context.putContextValue("needIntentConfirm", false);
            // Clears any rankSubjectResult stored earlier in the ranking branch, unless it was kept for an unambiguous sentence.
            if (!rankedWithoutAmbiguity) {
                context.putContextValue("rankSubjectResult", null);
            }
        } else {
            // The forms are both described in the thinking stream and sent as a STRUCTURED data
            // event, with PROCESSING status, for the client to render.
            context.putContextValue("needIntentConfirm", true);
            context.putContextValue("subjectId2DisambiguationByKnowledge", subjectId2DisambiguationByKnowledge);
            showDisambiguation(formList, context);
            context.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(buildTaskDataResponse(context.getQueryId(), TaskStatus.PROCESSING,
                    RetrievalResponseDTO.buildDataResponse(formList, RetrievalResponseDTO.Type.STRUCTURED))));
        }
    }

    /**
     * On a data-center subject, a question that matches a saved analysis plan's triggers is answered
     * with the plan's charts, and the remaining tasks are dropped. false when nothing matched.
     */
    private boolean answerByAnalysisPlan(TaskContext context, ConversationChatSession session, QuerySentence question) throws IOException {
        // Null when no subject is focused; the service check then decides whether the plan path
        // applies.
        String subjectId = session.getFocusingSubject().map(ConversationSubjectSessionInfo::getSubjectId).orElse(null);
        // Both the optional data-center service and a data-center subject are required, so without
        // the service this always falls back to normal clarification.
        if (analysisPlanService == null || !ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            return false;
        }
        AIChatResultDTO result = analysisPlanService.analysisPlan(context.getQueryId(), question, context.getUserAuthority(), true,
                Collections.emptyList(), session.getAnalysisPlanTriggersBeanList(), null, session);
        // A null result means no saved plan's triggers matched the question.
        if (result == null) {
            return false;
        }
        result.setSessionInfo(new ChatSessionInfoDTO(session.getTagId().orElse(null), subjectId));
        context.putContextValue("aiChatResultDTO", result);
        // The query is recorded as finished here because the remaining tasks are interrupted just
        // below and will not do it.
        QueryRecordUtils.onQueryFinish(context, question, subjectId, context.getUserAuthority(), result);
        context.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(buildTaskDataResponse(context.getQueryId(),
                TaskStatus.PROCESSING, RetrievalResponseDTO.buildDataResponse(result, RetrievalResponseDTO.Type.CHAT_RESPONSE))));
        // Stops every later task so the plan's chart answer is the final response; returning true
        // makes realExecute return at once.
        context.interruptAllTasks();
        return true;
    }

    /**
     * Moves the session focus to the subject of the quoted round. It does nothing when there is no
     * quote or the quote has no query id, and throws AIQueryHistoryRoundNotFoundException when the
     * id is not in this session's history.
     */
    private static void switchFocusSubjectIfQuoted(QuotedContentDTO quotedContent, ConversationChatSession session) {
        if (quotedContent == null || quotedContent.getQueryId() == null) {
            return;
        }
        ConversationHistoryRound historyRound = session.getHistoryRoundByQueryId(quotedContent.getQueryId())
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(quotedContent.getQueryId()));
        String quotedSubjectId = historyRound.getSubjectId();
        // 切换到引用轮次的主题
        if (!ConversationSubjectUtil.isDCSubjectId(quotedSubjectId)) {
            // 要是是DC就不需要切换
            session.switchFocusingSubject(quotedSubjectId);
        }
    }

    /**
     * Writes the clarification as thinking text in three parts: the candidate subjects (only when
     * there are two or more forms), the ambiguous field words, then the ambiguous enum values.
     * Null beans and beans without a word are skipped, and word types outside isField and
     * DIMENSION_ENUM are not shown.
     */
    private void showDisambiguation(List<IntentClarificationSubjectFormDTO> formList, TaskContext context) throws IOException {
        if (formList.isEmpty()) {
            return;
        }
        thinking(context, Collections.singletonList("\n" + getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_QUERY_Intent_Clarification") + "\n"));
        // 此处先拉多主题信息
        if (formList.size() > 1) {
            List<SubjectOptionDTO> collect = formList.stream().map(IntentClarificationSubjectFormDTO::getSubjectOption).collect(Collectors.toList());
            thinking(context, getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_QUERY_Disambiguation_Subject") + "\n");
            for (SubjectOptionDTO subjectOptionDTO : collect) {
                thinking(context, Collections.singletonList("\t- " + subjectOptionDTO.getSubjectName() + "\n"));
            }
        }
        // 此处歧义字段
        Map<String, List<String>> ambiguationFieldMap = formList.stream().map(IntentClarificationSubjectFormDTO::getDisambiguationList).flatMap(Collection::stream).filter(i -> i != null && i.getWord() != null)
                .filter(IntentClarificationTask::isField)
                .collect(Collectors.groupingBy(DisambiguationBean::getWord, Collectors.mapping(this::getWordName, Collectors.toList())));
        if (!ambiguationFieldMap.isEmpty()) {
            // forEach lambdas cannot throw IOException, so a failed write only drops the rest of
            // that word's lines and the loop moves on to the next word.
            ambiguationFieldMap.forEach((word, ambiguationList) -> {
                try {
                    thinking(context, getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_QUERY_Disambiguation_Field", word) + "\n");
                    for (String ambiguationItem : ambiguationList) {
                        thinking(context, Collections.singletonList("\t- " + ambiguationItem + "\n"));
                    }
                } catch (IOException ignored) {

                }
            });
        }
        // 此处枚举值歧义
        Map<String, List<DisambiguationBean>> ambiguationEnumMap = formList.stream().map(IntentClarificationSubjectFormDTO::getDisambiguationList).flatMap(Collection::stream).filter(i -> i != null && i.getWord() != null)
                .filter(i -> i.getWordType() == WordType.DIMENSION_ENUM)
                .collect(Collectors.groupingBy(DisambiguationBean::getWord, Collectors.mapping(Function.identity(),
                        Collectors.toList())));
        if (!ambiguationEnumMap.isEmpty()) {
            ambiguationEnumMap.forEach((word, ambiguationList) -> {
                try {
                    thinking(context, getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_QUERY_Disambiguation_Dimension_Enum", word) + "\n");
                    for (DisambiguationBean ambiguationItem : ambiguationList) {
                        thinking(context, Collections.singletonList("\t- " + getWordName(ambiguationItem) + "." + word + "\n"));
                    }
                } catch (IOException ignored) {

                }
            });
        }
    }

    /**
     * Five word types count as field-level ambiguity; DIMENSION_ENUM is deliberately handled
     * separately as a value ambiguity.
     */
    private static boolean isField(DisambiguationBean i) {
        return i.getWordType() == WordType.DIMENSION || i.getWordType() == WordType.DATE_DIMENSION
                || i.getWordType() == WordType.METRIC || i.getWordType() == WordType.DATE_RANGE
                || i.getWordType() == WordType.TIMEUNIT;
    }

    @NotNull
    private String getWordName(@NotNull DisambiguationBean disambiguationBean) {
        if (disambiguationBean.getTransferName() != null) {
            return disambiguationBean.getTransferName();
        }
        return disambiguationBean.getFieldName();
    }

    /**
     * True when the ranking reused an earlier subject disambiguation and still produced an AI rank
     * result.
     */
    private static boolean matchSubjectHistoryDisambigutaion(RankSubjectResultBean rankSubjectResultBean) {
        return rankSubjectResultBean.isMatchSubjectDisambiguation() && rankSubjectResultBean.getAiRankResult() != null;
    }

    /**
     * True when ranking left exactly one subject option and produced an AI rank result.
     */
    private static boolean matchSingleSubject(List<SubjectOptionDTO> subjectOptions, RankSubjectResultBean rankSubjectResultBean) {
        return subjectOptions.size() == 1 && rankSubjectResultBean.getAiRankResult() != null;
    }

    /**
     * Has a side effect: appends the focused subject as an option to subjectOptions before
     * returning its name, and throws when nothing is focused.
     */
    private static String getSubjectName(ConversationChatSession session, List<SubjectOptionDTO> subjectOptions) {
        ConversationSubjectSessionInfo conversationSubjectSessionInfo = session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        SubjectOptionDTO subjectOptionDTO = new SubjectOptionDTO();
        subjectOptionDTO.setSubjectId(conversationSubjectSessionInfo.getSubjectId());
        String subjectName = conversationSubjectSessionInfo.getSchemaBean().getSubjectName();
        subjectOptionDTO.setSubjectName(subjectName);
        subjectOptions.add(subjectOptionDTO);
        return subjectName;
    }


    /**
     * Shows the refusal in the thinking stream, sends the apology as string data, then interrupts
     * all tasks so the query ends here.
     */
    private void refuse(TaskContext context) throws IOException {
        thinking(context, getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_QUERY_Refusal"));
        context.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(
                buildTaskDataResponse(
                    context.getQueryId(), TaskStatus.PROCESSING,
                    RetrievalResponseDTO.buildStringData(getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_QUERY_Refusal_Apology")))));
        // 中断对话session
        context.interruptAllTasks();
    }

    /**
     * Null-safe on the ranked list: both null and empty count as refused, but only when the AI
     * rank result itself exists.
     */
    private static boolean isRefused(RankSubjectResultBean rankSubjectResultBean) {
        return rankSubjectResultBean.getAiRankResult() != null && CollectionUtils.isEmpty(rankSubjectResultBean.getAiRankResult().getRankedSentences());
    }

    /**
     * Builds one form per subject option that has a sentence. For each, it gathers knowledge-based
     * ambiguities, merges them with the session's and the quoted beans, cuts the sentence with the
     * merged list, and keeps the ambiguities that remain as the form's list. Options without a
     * sentence produce no form.
     */
    @NotNull
    private List<IntentClarificationSubjectFormDTO> buildIntentClarificationSubjectForms(List<SubjectOptionDTO> subjectOptions, Map<String, QuerySentence> subjectIdToQuerySentenceMap, AIQuotedContentBean aiQuotedContentBean, ConversationChatSession conversationChatSession, TaskContext context, Map<String, List<DisambiguationBean>> subjectId2DisambiguationByKnowledge) throws IOException {
        List<IntentClarificationSubjectFormDTO> formList = new ArrayList<>();
        for (SubjectOptionDTO subjectOption : subjectOptions) {
            String subjectId = subjectOption.getSubjectId();
            QuerySentence querySentence;
            // All data-center options share one sentence: the first data-center sentence found in
            // the HashMap, so with several of them, which one is picked is not fixed.
            if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
                // 仅支持一个
                querySentence = subjectIdToQuerySentenceMap.values().stream().filter(s->ConversationSubjectUtil.isDCSubjectId(s.getSubjectId())).findFirst().orElse(null);
            } else {
                querySentence = subjectIdToQuerySentenceMap.get(subjectId);
            }
            if (querySentence != null) {
                // 并且保存查询期间检测出的知识输出到前端
                List<DisambiguationBean> disambiguationBeanListByKnowledge = getDisambiguationBeanListByKnowledge(conversationChatSession, subjectId, subjectOption.getSubjectName(), querySentence, aiQuotedContentBean, context);
                List<DisambiguationBean> quotedDisambiguationBeans = aiQuotedContentBean.getQuotedDisambiguationBeans() != null ? aiQuotedContentBean.getQuotedDisambiguationBeans() : Collections.emptyList();
                // 先加session的disambiguation bean, 新查到的知识造成的disambiguation bean, 引用typo处理反馈跟随的disambiguation bean
                List<DisambiguationBean> disambiguationBeanList = Stream.of(conversationChatSession.getDisambiguationBeans().stream(),
                                disambiguationBeanListByKnowledge.stream(),
                                quotedDisambiguationBeans.stream())
                        .flatMap(java.util.function.Function.identity()).collect(Collectors.toList());
                // 保存下知识的消歧检索结果，方便后续使用
                subjectId2DisambiguationByKnowledge.put(subjectId, disambiguationBeanListByKnowledge);
                // The AI cut is skipped when no bean exists at all, so the original sentence is
                // analysed unchanged.
                QuerySentence disambiguatedSentenceByKnowledge = CollectionUtils.isNotEmpty(disambiguationBeanList) ? aiConnector.cut(querySentence, disambiguationBeanList, conversationChatSession.getChatSessionId(), subjectId) : querySentence;
                // Matched by exact subject id equality; when no session subject matches, a null
                // schema is passed to the extraction.
                SubjectSchemaBean subjectSchemaBean = conversationChatSession.getAvailableSubjectSessionInfos().stream().filter(s -> StringUtils.equals(subjectId, s.getSubjectId())).map(ConversationSubjectSessionInfo::getSchemaBean).findFirst().orElse(null);
                List<DisambiguationBean> similarList = QuerySentenceUtil.extractDisambiguationList(disambiguatedSentenceByKnowledge, subjectSchemaBean,context.getLocale(), disambiguationBeanList);
                // 将搜索出的知识消歧展示给用户
                // 主题内的枚举值候选也要展示给用户
                IntentClarificationSubjectFormDTO intentClarificationSubjectForm = new IntentClarificationSubjectFormDTO();
                intentClarificationSubjectForm.setSubjectOption(subjectOption);
                intentClarificationSubjectForm.setDisambiguationList(similarList);
                formList.add(intentClarificationSubjectForm);
            }
        }
        return formList;
    }

    /**
     * Links the question to this subject's knowledge rules and returns one disambiguation bean per
     * matched field. Rules come from the subject and user for four business types plus global
     * rules; the schema-link response provides the matched knowledge ids and the word-to-field
     * mentions. It also writes thinking output and the matchedAndForceKnowledgeBeans context
     * value.
     */
    @NotNull
    private List<DisambiguationBean> getDisambiguationBeanListByKnowledge(ConversationChatSession conversationChatSession, String subjectId, String subjectName, QuerySentence querySentence, AIQuotedContentBean aiQuotedContentBean, TaskContext context) throws IOException {
        QuerySentence finalSentence = queryAssistant.cutIfNeeded(querySentence, conversationChatSession, subjectId, AIFunction.CONVERSATION);
        // 从知识库中获取生效业务规则，并切分关键词
        List<BusinessType> businessTypes = Arrays.asList(BusinessType.FIELD, BusinessType.FILTER, BusinessType.BUSINESS, BusinessType.RESULT);
        List<BusinessRuleBean> allBusinessRulesList = configService.getEffectiveBusinessForUser(ConversationSubjectUtil.getStandardSubjectId(subjectId), businessTypes, conversationChatSession.getUserId());
        // Rules are split by effect rule; only SMART and FORCE are used, and any other effect rule
        // is dropped.
        Map<EffectRule, List<KnowledgeBean>> knowledgeByEffectRule = allBusinessRulesList.stream()
                .collect(Collectors.groupingBy(BusinessRuleBean::getEffectRule, Collectors.mapping(KnowledgeBean::of, Collectors.toList())));
        List<KnowledgeBean> smartKnowledgeBeanList = knowledgeByEffectRule.getOrDefault(EffectRule.SMART, Collections.emptyList());
        List<KnowledgeBean> forceKnowledgeBeanList = knowledgeByEffectRule.getOrDefault(EffectRule.FORCE, Collections.emptyList());
        // 切分关键词
        queryAssistant.cutKnowledgeDescription(conversationChatSession, subjectId, smartKnowledgeBeanList);
        queryAssistant.cutKnowledgeDescription(conversationChatSession, subjectId, forceKnowledgeBeanList);
        //获取全局业务规则
        List<KnowledgeBean> globalKnowledgeBeans = configService.getBusinessRulesBySubjectIdAndBusinessTypes("GLOBAL_ALIASE_SUBJECT_ID", businessTypes).stream().map(KnowledgeBean::of).collect(Collectors.toList());
        // Returns early only when there is no smart, global or force knowledge.
        if (CollectionUtils.isEmpty(smartKnowledgeBeanList) && CollectionUtils.isEmpty(globalKnowledgeBeans)
                && CollectionUtils.isEmpty(forceKnowledgeBeanList)) {
            return Collections.emptyList();
        }
        // Found with isSameSubject rather than exact equality; throws when the session has no such
        // subject.
        ConversationSubjectSessionInfo conversationSubjectSessionInfo = conversationChatSession.getAvailableSubjectSessionInfos().stream().filter(subjectSessionInfo -> ConversationSubjectUtil.isSameSubject(subjectSessionInfo.getSubjectId(), subjectId)).findFirst().orElseThrow(() -> new RuntimeException("subject session info not found: " + subjectId));
        // 获取主题的模糊匹配配置
        Map<String, Boolean> fuzzMatchMap = queryAssistant.getFuzzMatchMap(subjectId);
        // The model is chosen by the cut sentence's model id, so a sentence pointing at a model
        // outside this subject throws.
        SubjectModelSchemaBean subjectModelSchemaBean = conversationSubjectSessionInfo.getSchemaBean().getModels().stream().filter(model -> StringUtils.equals(model.getModelId(), finalSentence.getModelId())).findFirst().orElseThrow(() -> new RuntimeException("model id not found: " + finalSentence.getModelId()));
        // 首先在主题知识中搜索
        SchemaLinkResponse schemaLinkResponse = copilotConnector.schemaLinkByKnowledge(finalSentence, aiQuotedContentBean.getQuotedSentence(), subjectModelSchemaBean, globalKnowledgeBeans, configService.getCopilotLLMConfigBean(), smartKnowledgeBeanList, context.getLocale(), fuzzMatchMap);
        Set<String> knowledgeIdSet = new HashSet<>(schemaLinkResponse.getKnowledges());
        List<KnowledgeBean> matchedKnowledgeBeans = smartKnowledgeBeanList.stream().filter(k -> knowledgeIdSet.contains(k.getId())).collect(Collectors.toList());
        // copilot解析结果命中的知识 + 需要强制生效的知识
        context.putContextValue("matchedAndForceKnowledgeBeans", Stream.concat(forceKnowledgeBeanList.stream(), matchedKnowledgeBeans.stream()).collect(Collectors.toList()));
        List<SchemaLinkResponse.MentionMaps> mentionMaps = schemaLinkResponse.getMentionMaps();
        List<DisambiguationBean> disambiguationBeanListByKnowledge = new ArrayList<>();
        // Mentions whose attribute is not found in the model are dropped, and only the first field
        // found is used for table, transfer name and word type.
        for (SchemaLinkResponse.MentionMaps mentionMap : mentionMaps) {
            DisambiguationBean disambiguationBean = new DisambiguationBean();
            disambiguationBean.setWord(mentionMap.getMention());
            String fieldName = mentionMap.getAttribute();
            disambiguationBean.setFieldName(fieldName);
            disambiguationBean.setModelId(subjectModelSchemaBean.getModelId());
            disambiguationBean.setSubjectId(subjectId);
            List<TableFieldDataBean> tableFieldDataBeans = subjectModelSchemaBean.findFieldByFieldName(fieldName);
            if (!tableFieldDataBeans.isEmpty()) {
                TableFieldDataBean tableFieldDataBean = tableFieldDataBeans.get(0);
                disambiguationBean.setTransferName(tableFieldDataBean.getFieldData().getField().getTransferName());
                disambiguationBean.setTableId(tableFieldDataBean.getTableId());
                disambiguationBean.setWordType(ConversationSubjectUtil.getWordType(tableFieldDataBean));
                // 如果没有同表同名字段已加入就加入
                if (disambiguationBeanListByKnowledge.stream().noneMatch(b -> StringUtils.equals(b.getFieldName(), fieldName) && StringUtils.equals(b.getTableId(), tableFieldDataBean.getTableId()))) {
                    disambiguationBeanListByKnowledge.add(disambiguationBean);
                }
            }
        }
        // Each linked knowledge id is resolved to its rule description for display.
        List<String> associatedKnowledgeList = schemaLinkResponse.getKnowledges().stream().map(configService::getBusinessRuleById).map(BusinessRuleBean::getDescription).collect(Collectors.toList());
        Locale userLocale = context.getLocale();
        if (!associatedKnowledgeList.isEmpty()) {
            // The subject line is omitted for data-center models; the knowledge and mapping lines
            // follow either way.
            if (!subjectModelSchemaBean.isBelongsToDC()) {
                thinking(context, "- " + getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Subject") + subjectName + "\n");
            }
            thinking(context, "  - " + getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Found_Knowledge") + "\n");
            for (String knowledge : associatedKnowledgeList) {
                thinking(context, "    - " + knowledge + "\n");
            }
            // The word-to-field mapping is shown only when some knowledge was linked.
            if (!mentionMaps.isEmpty()) {
                // 展示词句与字段的对应关系
                thinking(context, "  - " + getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Column_Mapping") + "\n");
                for (SchemaLinkResponse.MentionMaps mentionMap : mentionMaps) {
                    thinking(context, "    - " + mentionMap.getMention() + ": " + mentionMap.getAttribute() + "\n");
                }
            }
        }
        // Force knowledge is listed whether or not the link matched anything, showing each rule's
        // description query.
        if (!forceKnowledgeBeanList.isEmpty()) {
            thinking(context, Collections.singletonList("  - " + getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Found_Force_Knowledge") + "\n"));
            for (KnowledgeBean knowledgeBean : forceKnowledgeBeanList) {
                thinking(context, Collections.singletonList("    - " + knowledgeBean.getDescription().getQuery() + "\n"));
            }
        }
        return disambiguationBeanListByKnowledge;
    }

    @NotNull
    private String normalQuery(String query, Locale locale, AIQuotedContentBean quotedContent) {
        if (quotedContent != null && quotedContent.getQuotedSentence() != null) {
            return getLocalText(locale, "Fine-Plugin-ChatBI_QUERY_Multi_Turn", quotedContent.getQuotedSentence().getQuery(), query) + "\n\n";
        } else {
            return getLocalText(locale, "Fine-Plugin-ChatBI_QUERY_Single_Turn", query) + "\n\n";
        }
    }


    @Override
    public String getType() {
        // Type key under which this task is identified.
        return "IntentClarification";
    }

    /**
     * skipIntentConfirm wins over needIntentConfirm, and both default to false when missing, so a
     * task that never set them asks for no confirmation.
     */
    @Override
    public boolean needConfirm(TaskContext context) {
        // 支持跳过确认
        boolean skipConfirm = (boolean) context.getContextValue("skipIntentConfirm").orElse(false);
        if (skipConfirm) {
            return false;
        }
        // 否则通过是否需要消歧判断需不需要确认
        return (boolean) context.getContextValue("needIntentConfirm").orElse(false);
    }

    /**
     * Converts the user's submitted form to the DTO by writing it out and reading it back, then
     * stores it for the tasks that follow.
     */
    @Override
    public void confirm(TaskContext context, Map<String, Object> confirmParams) {
        IntentClarificationSubjectFormDTO intentConfirmForm = ConversationMapper.read(ConversationMapper.write(confirmParams.get("intentConfirmForm")), IntentClarificationSubjectFormDTO.class);
        context.putContextValue("intentConfirmForm", intentConfirmForm);
    }
}
