/*
 * Answers a user's data question by first settling which subject the question belongs to and then
 * sending it to either the grammar-based or the LLM-based query service. When the caller gives no
 * focus subject, ranking tries these sources in order: a subject fixed by a non-editable question,
 * then the user's saved disambiguation for the exact query text, then (under the right conditions)
 * an LLM subject pick, and finally the AI subject rank. Each successful choice also switches the
 * session's focusing subject, and query() stores the rank result and subject options in the
 * session context. Preview always goes to the grammar service, and regenerate always goes to the
 * LLM service.
 */
package com.solberix.plugin.conversation.service.query.data;

import com.solberix.cbb.utils.CollectionUtils;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.RankSubjectResultBean;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.copilot.SubjectInfo;
import com.solberix.plugin.conversation.bean.copilot.SubjectSelectResponseBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.exception.AiIntentAbsentException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.lic.LicenseCheckHelper;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.service.query.params.DataQueryParams;
import com.solberix.plugin.conversation.service.query.params.PreviewQueryParams;
import com.solberix.plugin.conversation.service.query.params.RegenerateQueryParams;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.copilot.CopilotLLMEnableCheckUtil;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 数据问答服务：对接语法问答与大模型问答。
 */
@AutoBind
public class FineDataQueryService implements DataQueryService {

    /**
     * Collaborators are looked up from ConversationContext once, when this instance is
     * constructed, and are then shared by every call on it.
     */
    private final GrammarBasedDataQueryService grammarBasedService = ConversationContext.getBean(GrammarBasedDataQueryService.class);

    private final LLMBasedDataQueryService llmBasedService = ConversationContext.getBean(LLMBasedDataQueryService.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);

    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);
    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);


    /**
     * Runs the full question flow: optional subject ranking, rebuilding the parameters, picking
     * the query engine, falling back to the LLM, and finally tagging the result with the
     * disambiguation flag.
     */
    @Override
    public AIChatResultDTO query(DataQueryParams params) {
        FineLoggerFactory.getLogger().info("Data query resolving question: " + params.getQuestion().getQuery());

        ConversationChatSession session = sessionService.getConversationChatSession(params.getSessionId());

        Locale language = ConversationI18nUtils.getLanguage(params.getUserAuthority().getUserId());

        String focusSubjectId = params.getFocusSubjectId();
        RankSubjectResultBean rankResult = null;
        QuerySentence rankedQuestion = params.getQuestion();

        // Ranking runs only when no focus subject was given, and it is the only step that writes
        // the rank result and options into the session context. The ranked question replaces the
        // original one, because ranking can pick a different sentence or subject, so
        // focusSubjectId comes from it.
        if (StringUtils.isEmpty(focusSubjectId)) {
            rankResult = this.rankAndSwitchSubject(params, language);
            session.getSessionContext().setAiRankSubjectResult(rankResult.getAiRankResult());
            session.getSessionContext().setSubjectOptionInfo(rankResult.getSubjectOptions());
            rankedQuestion = rankResult.getQuestion();
            focusSubjectId = rankedQuestion.getSubjectId();
        }
        // The tag id is null when the session has none; the subject is either the caller's focus
        // or the ranked one.
        ChatSessionInfoDTO sessionInfo = new ChatSessionInfoDTO(session.getTagId().orElse(null), focusSubjectId);

        // Params are rebuilt so that the downstream services see the ranked question and the
        // resolved subject. Subject options are null when ranking was skipped, and a missing
        // aiFunction defaults to CONVERSATION.
        DataQueryParams fullParams = DataQueryParams.builder()
                .question(rankedQuestion)
                .sessionId(params.getSessionId())
                .userAuthority(params.getUserAuthority())
                .queryId(params.getQueryId())
                .responseStrategy(params.getResponseStrategy())
                .isolatedConversation(params.isIsolatedConversation())
                .focusSubjectId(focusSubjectId)
                .subjectOptions(rankResult != null ? rankResult.getSubjectOptions() : null)
                .chartType(params.getChartType())
                .aiFunction(params.getAiFunction() != null ? params.getAiFunction() : AIFunction.CONVERSATION)
                .sessionInfo(sessionInfo)
                .quotedContent(params.getQuotedContent())
                .build();
        AIChatResultDTO result;
        // If the query assistant prefers the LLM, the grammar service is skipped entirely.
        // Otherwise a null grammar result means the grammar service could not answer. It then
        // falls back to the LLM only when rewriting is enabled and the license allows third-party
        // LLMs; otherwise it throws AiIntentAbsentException.
        if(queryAssistant.useLLMBasedQuery(params.getResponseStrategy(), language, session.getConversationMode())) {
            result = llmBasedService.query(fullParams);
        } else {
            result = grammarBasedService.query(fullParams);
            if(result == null) {
                if(!CopilotLLMEnableCheckUtil.checkRewriteEnabled() || !LicenseCheckHelper.supportThirdPartyLLMFunction()) {
                    throw new AiIntentAbsentException();
                }
                result = llmBasedService.query(fullParams);
            }
        }

        // A null result, which only the LLM path can return here, is passed back unchanged. The
        // flag is true only when ranking ran and matched a saved disambiguation.
        if (result != null) {
            result.setMatchSubjectDisambiguation(rankResult != null && rankResult.isMatchSubjectDisambiguation());
        }
        return result;
    }

    /**
     * Preview never ranks subjects or touches the session here; it only logs the query and
     * delegates to the grammar service.
     */
    @Override
    public AIChatResultDTO preview(PreviewQueryParams params) {
        FineLoggerFactory.getLogger().info("Data preview resolving question: " + params.getQuestion().getQuery());
        return grammarBasedService.preview(params);
    }

    /**
     * The license check throws when third-party LLM use is not allowed, so nothing is queried in
     * that case. The rebuilt params force the LLM strategy, an empty subject option list, no chart
     * type and the CONVERSATION function, with the focus subject taken from the request.
     */
    @Override
    public AIChatResultDTO regenerate(RegenerateQueryParams params) {
        FineLoggerFactory.getLogger().info("Data regenerate resolving question: " + params.getQuestion().getQuery());
        // regenerate always via llm, 未授权则直接抛出错误
        LicenseCheckHelper.checkThirdPartyLLMFunction();
        DataQueryParams llmParams = DataQueryParams.builder()
                .question(params.getQuestion())
                .sessionId(params.getSessionId())
                .userAuthority(params.getUserAuthority())
                .queryId(params.getQueryId())
                .responseStrategy(ResponseStrategy.LLM)
                .isolatedConversation(params.isIsolatedConversation())
                .focusSubjectId(params.getSubjectId())
                .subjectOptions(Collections.emptyList())
                .chartType(null)
                .aiFunction(AIFunction.CONVERSATION)
                .build();
        return llmBasedService.query(llmParams);
    }

    /**
     * Returns the question to use, with its subject set, plus any AI rank result, the subject
     * options, and whether a saved disambiguation matched. It also switches the session's focusing
     * subject as a side effect. The question object passed in is mutated through setSubjectId on
     * several paths.
     */
    @Override
    public RankSubjectResultBean rankAndSwitchSubject(DataQueryParams params, Locale language) {
        ConversationChatSession session = sessionService.getConversationChatSession(params.getSessionId());
        QuerySentence question = params.getQuestion();
        AIRankSubjectResult aiRankSubjectResult = null;
        List<SubjectOptionDTO> subjectOptionDTOList = new ArrayList<>();
        boolean matchSubjectDisambiguation = false;
        String subjectId = null;

        // A non-editable question with a subject must keep that subject. A DC subject id is
        // replaced by the first available subject, which makes get(0) require at least one
        // available subject.
        if (!question.isEditable() && question.getSubjectId() != null) {
            // 问题无法修饰，则问题的主题域为必选的主题域
            subjectId = ConversationSubjectUtil.isDCSubjectId(question.getSubjectId())
                    ? session.getAvailableSubjectSessionInfos().get(0).getSubjectId() : question.getSubjectId();
            question.setSubjectId(subjectId);
            session.switchFocusingSubject(subjectId);
        } else {
            // 问题可以修饰：
            if (session.getAvailableSubjectSessionInfos().size() > 1) {
                // 若问题没有明确指定本次使用的主题域，则智能判断
                // 用户已消歧的问题直接使用对应主题域
                String disambiguatedSubject = checkDisambiguation(question, session);
                // The disambiguation map is keyed by the exact query text. A hit skips every
                // ranking step and sets matchSubjectDisambiguation.
                if (disambiguatedSubject != null) {
                    subjectId = disambiguatedSubject;
                    question.setSubjectId(subjectId);
                    session.switchFocusingSubject(subjectId);
                    matchSubjectDisambiguation = true;
                } else {
                    // The LLM pick is tried only for exactly Locale.US, the LLM response strategy,
                    // or "smart" conversation mode. For example, Locale.ENGLISH, which has no
                    // country, does not equal Locale.US, so an English question without the other
                    // two conditions goes straight to the AI rank.
                    if (Locale.US.equals(language) || params.getResponseStrategy() == ResponseStrategy.LLM
                        || StringUtils.equals(session.getConversationMode(), "smart")) {
                        // 尝试使用大模型选择主题域
                        SubjectSelectResponseBean selectSubjectResponse = performLLMRankSubject(question, session, language);

                        // On a valid pick, the question is cut for the chosen subject using the
                        // session's disambiguation beans. The method then returns early with no AI
                        // rank result, an empty option list and the flag false. An invalid or null
                        // pick falls through to the AI rank.
                        if (validateLLMSelectSubjectResponse(selectSubjectResponse, session)) {
                            assert selectSubjectResponse != null;
                            subjectId = selectSubjectResponse.getSubjectId();
                            session.switchFocusingSubject(subjectId);

                            question = aiConnector.cut(question, session.getDisambiguationBeans(), session.getChatSessionId(), subjectId);

                            return new RankSubjectResultBean(question, null, subjectOptionDTOList, false);
                        }
                    }
                    // 问题排序 主题域以及修饰在此时确定
                    aiRankSubjectResult = performSubjectRank(question, session, language);

                    // The first ranked sentence is taken as the chosen question, and every ranked
                    // sentence becomes a subject option in rank order. When the list is empty, the
                    // method only logs, so the question stays as it was and subjectId stays null.
                    List<QuerySentence> rankedSentences = aiRankSubjectResult.getRankedSentences();
                    if (CollectionUtils.isEmpty(rankedSentences)) {
                        FineLoggerFactory.getLogger().error("rankedSentences is empty, please check the subject word ambiguity");
                    } else {
                        question = rankedSentences.get(0);
                        subjectId = question.getSubjectId();
                        subjectOptionDTOList = buildSubjectOptions(rankedSentences, session);
                        session.switchFocusingSubject(subjectId);
                    }
                }
            }
            // Covers sessions with one or no available subject (where ranking is skipped) and an
            // empty rank list. In those cases the current focusing subject is used. If there is no
            // focusing subject either, subjectId stays null and the question keeps its own subject
            // id.
            if (subjectId == null && session.getFocusingSubject().isPresent()) {
                subjectId = session.getFocusingSubject().get().getSubjectId();
                question.setSubjectId(subjectId);
            }
        }
        return new RankSubjectResultBean(question, aiRankSubjectResult, subjectOptionDTOList, matchSubjectDisambiguation);
    }

    /**
     * Follows the same decision order as the params-based overload, but takes the strategy,
     * session id and question directly. It decides on the LLM pick through
     * queryAssistant.useLLMBasedQuery instead of the locale/strategy/mode test.
     */
    @Override
    public RankSubjectResultBean rankAndSwitchSubject(ResponseStrategy responseStrategy, String sessionId, QuerySentence question, Locale language) {
        ConversationChatSession session = sessionService.getConversationChatSession(sessionId);
        AIRankSubjectResult aiRankSubjectResult = null;
        List<SubjectOptionDTO> subjectOptionDTOList = new ArrayList<>();
        boolean matchSubjectDisambiguation = false;
        String subjectId = null;

        if (!question.isEditable() && question.getSubjectId() != null) {
            // 问题无法修饰，则问题的主题域为必选的主题域
            subjectId = ConversationSubjectUtil.isDCSubjectId(question.getSubjectId())
                    ? session.getAvailableSubjectSessionInfos().get(0).getSubjectId() : question.getSubjectId();
            question.setSubjectId(subjectId);
            session.switchFocusingSubject(subjectId);
        } else {
            // 问题可以修饰：
            if (session.getAvailableSubjectSessionInfos().size() > 1) {
                // 若问题没有明确指定本次使用的主题域，则智能判断
                // 用户已消歧的问题直接使用对应主题域
                String disambiguatedSubject = checkDisambiguation(question, session);
                if (disambiguatedSubject != null) {
                    subjectId = disambiguatedSubject;
                    question.setSubjectId(subjectId);
                    session.switchFocusingSubject(subjectId);
                    matchSubjectDisambiguation = true;
                } else {
                    // Uses the same gate that query() uses to choose the LLM engine, so the LLM
                    // subject pick runs exactly when the LLM engine would.
                    if (queryAssistant.useLLMBasedQuery(responseStrategy, language, session.getConversationMode())) {
                        // 尝试使用大模型选择主题域
                        SubjectSelectResponseBean selectSubjectResponse = performLLMRankSubject(question, session, language);

                        if (validateLLMSelectSubjectResponse(selectSubjectResponse, session)) {
                            subjectId = selectSubjectResponse.getSubjectId();
                            session.switchFocusingSubject(subjectId);

                            question = aiConnector.cut(question, session.getDisambiguationBeans(), session.getChatSessionId(), subjectId);

                            return new RankSubjectResultBean(question, null, subjectOptionDTOList, false);
                        }
                    }
                    // 问题排序 主题域以及修饰在此时确定
                    aiRankSubjectResult = performSubjectRank(question, session, language);

                    List<QuerySentence> rankedSentences = aiRankSubjectResult.getRankedSentences();
                    if (CollectionUtils.isEmpty(rankedSentences)) {
                        FineLoggerFactory.getLogger().error("rankedSentences is empty, please check the subject word ambiguity");
                    } else {
                        question = rankedSentences.get(0);
                        subjectId = question.getSubjectId();
                        subjectOptionDTOList = buildSubjectOptions(rankedSentences, session);
                        session.switchFocusingSubject(subjectId);
                    }
                }
            }
            if (subjectId == null && session.getFocusingSubject().isPresent()) {
                subjectId = session.getFocusingSubject().get().getSubjectId();
                question.setSubjectId(subjectId);
            }
        }
        return new RankSubjectResultBean(question, aiRankSubjectResult, subjectOptionDTOList, matchSubjectDisambiguation);
    }

    /**
     * Returns null when the user has saved no subject for this exact query string.
     */
    @Nullable
    private String checkDisambiguation(QuerySentence question, ConversationChatSession session) {
        ConversationSessionUserProfileBean userProfileBean = session.getConversationUserProfileBean();
        return userProfileBean.getDisambiguatedQuery2SubjectMap().get(question.getQuery());
    }

    /**
     * Subjects are renamed to sequential ids before they are sent to the copilot, and the answer
     * is mapped back. For example, with available subjects A and B sent as "1" and "2", a reply of
     * "2" becomes B. The method returns null when there is no knowledge to rank on, or when any
     * exception occurs; the exception is logged as a warning so that callers fall back to the AI
     * rank.
     */
    @Override
    @Nullable
    public SubjectSelectResponseBean performLLMRankSubject(QuerySentence question, ConversationChatSession conversationSession, Locale language) {
        try {
            FineLoggerFactory.getLogger().info("Trying LLM rank subject for question: " + question.getQuery());
            Map<String, String> originalSubjectIdToMappedId = new HashMap<>();
            Map<String, String> mappedIdToOriginalSubjectId = new HashMap<>();
            List<BusinessType> businessTypeList = Collections.singletonList(BusinessType.TABLE_SUBJECT);
            List<SubjectInfo> subjectInfoList = constructSubjectInfoBeanList(conversationSession, originalSubjectIdToMappedId, mappedIdToOriginalSubjectId, businessTypeList);

            // Global rules are read under a fixed global subject key, limited to the TABLE_SUBJECT
            // business type used for every subject here.
            List<BusinessRuleBean> globalBusinessRuleBeanList = configService.getBusinessRulesBySubjectIdAndBusinessTypes("GLOBAL_ALIASE_SUBJECT_ID", businessTypeList);
            // 如果所有主题都没有知识，就不尝试rank，
            if (validateKnowledges(subjectInfoList, globalBusinessRuleBeanList)) {
                return null;
            }
            CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
            SubjectSelectResponseBean result = copilotConnector.copilotSelectSubject(question, subjectInfoList, globalBusinessRuleBeanList, copilotLLMConfigBean, language);
            // 把result中的subjectId替换为mappedIdToOriginalSubjectId对应的原始subjectId
            setOriginalSubjectId(result, mappedIdToOriginalSubjectId);
            return result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("LLM rank subject failed, fallback to AI rank: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns true when there is nothing to rank on: no global rules and an empty knowledge list
     * for every subject. An empty subject list also counts as true because allMatch holds on an
     * empty stream. A true result makes the caller skip the LLM.
     */
    private boolean validateKnowledges(List<SubjectInfo> subjectInfoList, List<BusinessRuleBean> globalBusinessRuleBeanList) {
        return CollectionUtils.isEmpty(globalBusinessRuleBeanList)
                && subjectInfoList.stream().allMatch(subjectInfo -> CollectionUtils.isEmpty(subjectInfo.getKnowledges()));
    }

    /**
     * An id that is missing from the map is left as returned. Such a result then passes validation
     * only if it happens to equal a real available subject id.
     */
    private static void setOriginalSubjectId(SubjectSelectResponseBean result, Map<String, String> mappedIdToOriginalSubjectId) {
        if (result != null && StringUtils.isNotEmpty(result.getSubjectId())) {
            String mappedSubjectId = result.getSubjectId();
            String originalSubjectId = mappedIdToOriginalSubjectId.get(mappedSubjectId);
            if (originalSubjectId != null) {
                result.setSubjectId(originalSubjectId);
            }
        }
    }

    /**
     * Fills both id maps as it goes, numbering the subjects from 1 in the session's
     * available-subject order. For each subject it gathers the rules in effect for the user under
     * the standardized subject id, and the table names except "public_fields", for the prompt.
     */
    private List<SubjectInfo> constructSubjectInfoBeanList(ConversationChatSession conversationSession,
                                                           Map<String, String> originalSubjectIdToMappedId,
                                                           Map<String, String> mappedIdToOriginalSubjectId,
                                                           List<BusinessType> businessTypeList) {
        List<SubjectInfo> subjectInfoList = new ArrayList<>();
        int index = 1;
        for (ConversationSubjectSessionInfo subjectSessionInfo : conversationSession.getAvailableSubjectSessionInfos()) {
            String currentSubjectId = subjectSessionInfo.getSubjectId();
            String mappedSubjectId = String.valueOf(index);
            originalSubjectIdToMappedId.put(currentSubjectId, mappedSubjectId);
            mappedIdToOriginalSubjectId.put(mappedSubjectId, currentSubjectId);

            List<BusinessRuleBean> currentSubjectBusinessRuleBeanList = configService.getEffectiveBusinessForUser(ConversationSubjectUtil.getStandardSubjectId(currentSubjectId),
                    businessTypeList, conversationSession.getUserId());
            List<String> tableNames = subjectSessionInfo.getSchemaBean().findAllTables().stream()
                    .map(TableSchemaBean::getTableName)
                    .filter(name -> !"public_fields".equals(name))
                    .collect(Collectors.toList());

            SubjectInfo subjectInfo = new SubjectInfo();
            subjectInfo.setSubjectId(mappedSubjectId);
            subjectInfo.setKnowledges(currentSubjectBusinessRuleBeanList.stream().map(KnowledgeBean::of).collect(Collectors.toList()));
            subjectInfo.setTableNames(tableNames);
            subjectInfo.setSubjectName(subjectSessionInfo.getSchemaBean().getSubjectName());
            subjectInfoList.add(subjectInfo);
            index++;
        }
        return subjectInfoList;
    }

    /**
     * Passes the ambiguity words from the user's saved disambiguations, the available subject ids
     * and the per-subject chat counts to the AI connector. The connector returns the ranked
     * sentences and its rank result.
     */
    private AIRankSubjectResult performSubjectRank(QuerySentence question, ConversationChatSession session, Locale language) {
        FineLoggerFactory.getLogger().info("Using AI rank subject for question: " + question.getQuery());
        ConversationSessionUserProfileBean userProfileBean = session.getConversationUserProfileBean();
        List<SubjectWordAmbiguity> subjectWordAmbiguities = userProfileBean.getSubjectWordDisambiguationBeans()
                .stream().map(SubjectWordDisambiguationBean::getAmbiguityWords).collect(Collectors.toList());
        List<String> availableSubjectIds = session.getAvailableSubjectIds();
        List<SubjectUserCountBean> subjectChatCount = userProfileBean.getSubjectChatCount();

        return aiConnector.rankSubject(question, subjectWordAmbiguities, session.getChatSessionId(),
                availableSubjectIds, subjectChatCount, language);
    }

    /**
     * Builds one option per ranked sentence and keeps the rank order, so the first option matches
     * the question chosen by the caller.
     */
    private List<SubjectOptionDTO> buildSubjectOptions(List<QuerySentence> rankedSentences, ConversationChatSession session) {
        List<ConversationSubjectSessionInfo> availableSubjectSessionInfos = session.getAvailableSubjectSessionInfos();
        return rankedSentences.stream()
                .map(rankedSentence -> buildSubjectOption(rankedSentence, availableSubjectSessionInfos))
                .collect(Collectors.toList());
    }

    /**
     * Name and description are filled only when the ranked subject is among the available
     * subjects; otherwise only the id is set.
     */
    @NotNull
    private static SubjectOptionDTO buildSubjectOption(QuerySentence rankedSentence, List<ConversationSubjectSessionInfo> availableSubjectSessionInfos) {
        SubjectOptionDTO subjectOptionDTO = new SubjectOptionDTO();
        subjectOptionDTO.setSubjectId(rankedSentence.getSubjectId());
        availableSubjectSessionInfos.stream().filter(subjectSessionInfo -> subjectSessionInfo.getSubjectId().equals(rankedSentence.getSubjectId()))
                .findFirst()
                .ifPresent(subjectSessionInfo -> {
                    subjectOptionDTO.setSubjectName(subjectSessionInfo.getSchemaBean().getSubjectName());
                    subjectOptionDTO.setSubjectDescription(subjectSessionInfo.getPreloadBean().getSubjectDesc());
                });
        return subjectOptionDTO;
    }


    /**
     * Accepts a pick only if it names a subject that is currently available in the session. A null
     * response, a null id, or a session with no available subjects gives false.
     */
    @Override
    public boolean validateLLMSelectSubjectResponse(SubjectSelectResponseBean response, ConversationChatSession session) {
        if (response == null || response.getSubjectId() == null) {
            return false;
        }
        String subjectId = response.getSubjectId();
        return session.getAvailableSubjectSessionInfos().stream().anyMatch(info -> subjectId.equals(info.getSubjectId()));
    }
}
