/*
 * Builds recommendation cards and follow-up questions for the conversation home page and chat.
 * Card lists for a user or a session start from the subjects available to them: question beans
 * come from the home page config repository, are grouped by card ID, flattened into one question
 * list per card and sorted by descending card index. Dashboard cards pair configured dashboard
 * question sets with custom card definitions by card ID. Follow-ups for an interpretation look up
 * the chat session's history round and subject, build a per-field fuzzy-match map and pass
 * everything to the copilot connector.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.card.RecommendCardBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionBean;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.card.CardType;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.home.CustomRecommendCardDTO;
import com.solberix.plugin.conversation.dto.home.DashboardRecommendQuestionConfigDTO;
import com.solberix.plugin.conversation.exception.session.AIQueryHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.repository.HomePageConfigRepo;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.service.CardRecommendService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.HomePageCustomConfigService;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.utils.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineCardRecommendService implements CardRecommendService {
    /**
     * Caps how many dashboard question configs are scanned, not how many cards come out; configs
     * after the first 100 are ignored.
     */
    private static final int MAX_RECOMMEND_CARD_COUNT = 100;
    private final PreloadService preLoadService;
    private final ConversationChatSessionManager subjectSessionManager;
    private final HomePageConfigRepo homePageConfigRepo;
    private final ConversationConfigService configService;
    private final CopilotConnector copilotConnector;
    private final HomePageCustomConfigService homePageCustomConfigService;
    private final PreloadFieldConfigRepo preloadFieldConfigRepo;
    private final ConversationSessionService sessionService;

    /**
     * Dependencies are resolved when the object is constructed, so the conversation context must
     * already hold these beans at that point.
     */
    public FineCardRecommendService() {
        this.preLoadService = ConversationContext.getBean(PreloadService.class);
        this.subjectSessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
        this.homePageConfigRepo = ConversationContext.getBean(HomePageConfigRepo.class);
        this.configService = ConversationContext.getBean(ConversationConfigService.class);
        this.copilotConnector = ConversationContext.getBean(CopilotConnector.class);
        this.homePageCustomConfigService = ConversationContext.getBean(HomePageCustomConfigService.class);
        this.preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);
        this.sessionService = ConversationContext.getBean(ConversationSessionService.class);
    }

    @Override
    public List<RecommendCardDTO> recommendCards(UserAuthority userAuthority) {
        List<String> authorizedSubjects = this.preLoadService.getAuthorizedSubjects(userAuthority);
        return getRecommendCardDTOS(authorizedSubjects);
    }

    @NotNull
    private List<RecommendCardDTO> getRecommendCardDTOS(List<String> authorizedSubjects) {
        List<RecommendCardQuestionBean> recommendCardQuestions;
        // 仅有一个数据中心主题时，取数据中心的推荐问题
        if (CollectionUtils.isNotEmpty(authorizedSubjects) && authorizedSubjects.size() == 1 && ConversationSubjectUtil.isDCSubjectId(authorizedSubjects.get(0))) {
            recommendCardQuestions = homePageConfigRepo.getRecommendCardQuestions(Collections.singletonList("QA_DATA_CENTER_SUBJECT_ID"));
        } else {
            recommendCardQuestions = homePageConfigRepo.getRecommendCardQuestions(authorizedSubjects);
        }
        List<RecommendCardDTO> recommendCardDTOS = new ArrayList<>();
        // Every bean must have a card with a non-null ID, because groupingBy rejects null keys;
        // the order in which the map iterates has no meaning, which is why an explicit sort
        // follows.
        Map<String, List<RecommendCardQuestionBean>> cardsGroupByCardId = recommendCardQuestions.stream()
                .collect(Collectors.groupingBy(bean -> bean.getRecommendCard().getId()));
        // Runs parallel to recommendCardDTOS: entry i holds the index of card i and is used only
        // for sorting.
        List<Integer> recommendCardOrder = new ArrayList<>();
        for (Map.Entry<String, List<RecommendCardQuestionBean>> cardEntry : cardsGroupByCardId.entrySet()) {
            RecommendCardDTO recommendCardDTO = new RecommendCardDTO();
            List<RecommendCardQuestionBean> recommendCardQuestionBeans = cardEntry.getValue();
            if (CollectionUtils.isEmpty(recommendCardQuestionBeans)) {
                continue;
            }
            // Name, type and icon come from the first bean of the group, since all beans in a
            // group share the same card.
            RecommendCardBean recommendCard = recommendCardQuestionBeans.get(0).getRecommendCard();
            recommendCardDTO.setName(recommendCard.getName());
            recommendCardDTO.setType(recommendCard.getCardType());
            recommendCardDTO.setIconIndex(recommendCard.getIconIndex());
            List<QuerySentence> querySentenceList = recommendCardQuestionBeans.stream()
                    .flatMap(bean -> bean.getQuestionList().stream())
                    .collect(Collectors.toList());
            // A card whose beans contribute no questions is dropped before its index is recorded,
            // which keeps the two lists aligned.
            if (CollectionUtils.isEmpty(querySentenceList)) {
                continue;
            }
            recommendCardDTO.setQuestionList(querySentenceList);
            recommendCardDTOS.add(recommendCardDTO);
            // The index is added at the same position as the DTO just added; the sort below orders
            // positions by index, highest first, so cards with indexes 2, 5 and 1 come out in the
            // order 5, 2, 1.
            recommendCardOrder.add(recommendCard.getIndex());
        }
        // 按卡片序号倒序返回
        return IntStream.range(0, recommendCardDTOS.size()).boxed()
                .sorted(Comparator.comparing(recommendCardOrder::get).reversed())
                .map(recommendCardDTOS::get)
                .collect(Collectors.toList());
    }

    @Override
    public List<RecommendCardDTO> recommendCards(String sessionId) {
        // This overload uses the subjects available in the chat session instead of the user's
        // authority.
        ConversationSession conversationSession = this.sessionService.getConversationChatSession(sessionId);
        return getRecommendCardDTOS(conversationSession.getAvailableSubjectIds());
    }

    @Override
    public List<String> recommendInterpretQuestions(UserAuthority userAuthority, String queryId, String query, String chatSessionId, String interpretResult) {
        ConversationSession session = this.sessionService.getConversationChatSession(chatSessionId);
        CopilotLLMConfigBean copilotLLMConfigBean = this.configService.getCopilotLLMConfigBean();
        // An unknown queryId raises AIQueryHistoryRoundNotFoundException before any other lookup
        // for the query.
        ConversationHistoryRound historyRound = session.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        String modelId = historyRound.getModelId();
        // Subject info is resolved for this query, so its schema and field configs match the round
        // being interpreted.
        ConversationSubjectSessionInfo subjectSessionInfo = session.getConversationSubjectInfoByQueryId(queryId);
        List<PreloadFieldConfigBean> fieldsPreloadConfig = preloadFieldConfigRepo.getBySubjectId(subjectSessionInfo.getSubjectId());
        // A null config list becomes an empty map; toMap throws IllegalStateException if two
        // configs share a field ID.
        Map<String, Boolean> fuzzMatchMap = fieldsPreloadConfig == null ? Collections.emptyMap() : fieldsPreloadConfig.stream().collect(Collectors.toMap(
                PreloadFieldConfigBean::getFieldId,
                PreloadFieldConfigBean::isFuzzMatch
        ));
        return copilotConnector.recommendInterpretQuestions(userAuthority, copilotLLMConfigBean, subjectSessionInfo.getSchemaBean(), modelId, query, interpretResult, fuzzMatchMap);
    }

    @Override
    public List<RecommendCardDTO> recommendDashboardCards() {
        List<DashboardRecommendQuestionConfigDTO> dashboardRecommendQuestions = this.homePageCustomConfigService.getDashboardRecommendQuestions();
        List<CustomRecommendCardDTO> customRecommendCards = this.homePageCustomConfigService.getCustomRecommendCards();
        List<RecommendCardDTO> recommendCardDTOS = new ArrayList<>();
        List<Integer> recommendCardOrder = new ArrayList<>();
        // The loop stops at the end of the list or after MAX_RECOMMEND_CARD_COUNT configs,
        // whichever comes first.
        for (int i = 0; i < dashboardRecommendQuestions.size() && i < MAX_RECOMMEND_CARD_COUNT; i++) {
            DashboardRecommendQuestionConfigDTO dashboardRecommendQuestion = dashboardRecommendQuestions.get(i);
            // Linear search for the first custom card whose ID equals the card ID of this question
            // config; StringUtils.equals treats two nulls as equal.
            Optional<CustomRecommendCardDTO> recommendCardDTOOptional = customRecommendCards.stream()
                    .filter(customRecommendCard -> StringUtils.equals(customRecommendCard.getId(), dashboardRecommendQuestion.getCardId()))
                    .findFirst();
            // Question configs that point to no known custom card are skipped.
            if (recommendCardDTOOptional.isPresent()) {
                CustomRecommendCardDTO recommendCardDTO = recommendCardDTOOptional.get();
                // Each plain question string is wrapped as a simple sentence.
                List<QuerySentence> querySentences = dashboardRecommendQuestion.getQuestionList().stream().map(QuerySentence::createSimpleSentence).collect(Collectors.toList());
                if (!querySentences.isEmpty()) {
                    // Dashboard cards are always typed TRENDING and take their name and icon from
                    // the matched custom card.
                    recommendCardDTOS.add(new RecommendCardDTO(querySentences, CardType.TRENDING, recommendCardDTO.getName(), recommendCardDTO.getIconIndex()));
                    // If several question configs reference the same card ID, each one produces
                    // its own card with the same name and index.
                    recommendCardOrder.add(recommendCardDTO.getIndex());
                }
            }
        }
        // Uses the same descending-index order as getRecommendCardDTOS, here comparing the indexes
        // as ints.
        return IntStream.range(0, recommendCardDTOS.size()).boxed()
                .sorted(Comparator.comparingInt(recommendCardOrder::get).reversed())
                .map(recommendCardDTOS::get)
                .collect(Collectors.toList());
    }
}
