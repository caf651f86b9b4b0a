/*
 * Builds the recommended question cards shown to a user, and asks the copilot connector for
 * follow-up questions after an interpretation. Stored card questions are filtered by subject ids,
 * taken from either the user's authorized subjects or a chat session's available subjects, and
 * grouped into one card per card id. Dashboard cards instead pair configured question lists with
 * custom cards by id. Both card paths sort by each card's index, highest first, and all
 * collaborators are fetched when an instance is created.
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
@SuppressWarnings("unused")
public class FineCardRecommendService implements CardRecommendService {

    /**
     * Caps how many dashboard question configs are read, not how many cards come back after
     * filtering.
     */
    private static final int MAX_RECOMMEND_CARD_COUNT = 100;
    private final PreloadService preLoadService =
            ConversationContext.getBean(PreloadService.class);
    /**
     * Taken from the session manager factory rather than from the conversation context like the
     * other collaborators.
     */
    private final ConversationChatSessionManager subjectSessionManager =
            SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
    private final HomePageConfigRepo homePageConfigRepo =
            ConversationContext.getBean(HomePageConfigRepo.class);
    private final ConversationConfigService configService =
            ConversationContext.getBean(ConversationConfigService.class);
    private final CopilotConnector copilotConnector =
            ConversationContext.getBean(CopilotConnector.class);
    private final HomePageCustomConfigService homePageCustomConfigService =
            ConversationContext.getBean(HomePageCustomConfigService.class);
    private final PreloadFieldConfigRepo preloadFieldConfigRepo =
            ConversationContext.getBean(PreloadFieldConfigRepo.class);
    private final ConversationSessionService sessionService =
            ConversationContext.getBean(ConversationSessionService.class);

    /**
     * Filters stored cards by the subjects this user is authorized for.
     */
    @Override
    public List<RecommendCardDTO> recommendCards(UserAuthority userAuthority) {
        List<String> authorizedSubjects = preLoadService.getAuthorizedSubjects(userAuthority);
        return getRecommendCardDTOS(authorizedSubjects);
    }

    /**
     * Takes each card's name, type and icon from the first row of its group and concatenates every
     * row's questions, dropping any card that ends up with no questions. recommendCardOrder stays
     * parallel to recommendCardDTOS, with one index per added card, so the two lists must be
     * appended together.
     */
    @NotNull
    private List<RecommendCardDTO> getRecommendCardDTOS(List<String> authorizedSubjects) {
        List<RecommendCardQuestionBean> recommendCardQuestions = homePageConfigRepo.getRecommendCardQuestions(authorizedSubjects);
        List<RecommendCardDTO> recommendCardDTOS = new ArrayList<>();
        // groupingBy gives no defined card order, which is why the result is sorted by card index
        // at the end.
        Map<String, List<RecommendCardQuestionBean>> cardsGroupByCardId = recommendCardQuestions.stream()
                .collect(Collectors.groupingBy(
                        bean -> bean.getRecommendCard().getId()
                ));
        List<Integer> recommendCardOrder = new ArrayList<>();
        for (Map.Entry<String, List<RecommendCardQuestionBean>> cardEntry : cardsGroupByCardId.entrySet()) {
            RecommendCardDTO recommendCardDTO = new RecommendCardDTO();
            List<RecommendCardQuestionBean> recommendCardQuestionBeans = cardEntry.getValue();
            if (CollectionUtils.isEmpty(recommendCardQuestionBeans)) {
                continue;
            }
            RecommendCardBean recommendCard = recommendCardQuestionBeans.get(0).getRecommendCard();
            recommendCardDTO.setName(recommendCard.getName());
            recommendCardDTO.setType(recommendCard.getCardType());
            recommendCardDTO.setIconIndex(recommendCard.getIconIndex());

            List<QuerySentence> querySentenceList = recommendCardQuestionBeans.stream()
                    .flatMap(bean -> bean.getQuestionList().stream())
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(querySentenceList)) {
                continue;
            }
            recommendCardDTO.setQuestionList(querySentenceList);
            recommendCardDTOS.add(recommendCardDTO);
            recommendCardOrder.add(recommendCard.getIndex());
        }
        // Sorts positions by the card's index, highest first, and maps them back to cards. Indices
        // 2, 5 and 1 yield the cards in the order 5, 2, 1, and equal indices keep the loop's
        // order.
        return IntStream.range(0, recommendCardDTOS.size())
                .boxed()
                .sorted(Comparator.comparing(recommendCardOrder::get).reversed())
                .map(recommendCardDTOS::get)
                .collect(Collectors.toList());
    }

    /**
     * Builds cards the same way, but the subject filter comes from the chat session's available
     * subject ids rather than the user's authorization.
     */
    @Override
    public List<RecommendCardDTO> recommendCards(String sessionId) {
        ConversationSession conversationSession = sessionService.getConversationChatSession(sessionId);
        return getRecommendCardDTOS(conversationSession.getAvailableSubjectIds());
    }

    /**
     * Resolves the round for queryId and throws when the session has none. It then passes that
     * round's model id, the subject schema and a map from field id to fuzzy-match flag to the
     * copilot connector, along with the query and the interpretation text.
     */
    @Override
    public List<String> recommendInterpretQuestions(UserAuthority userAuthority,
                                                    String queryId,
                                                    String query,
                                                    String chatSessionId,
                                                    String interpretResult) {
        ConversationSession session = sessionService.getConversationChatSession(chatSessionId);
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        ConversationHistoryRound historyRound = session.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        String modelId = historyRound.getModelId();
        ConversationSubjectSessionInfo subjectSessionInfo = session.getConversationSubjectInfoByQueryId(queryId);
        List<PreloadFieldConfigBean> fieldsPreloadConfig = preloadFieldConfigRepo.getBySubjectId(subjectSessionInfo.getSubjectId());
        // No preload config gives an empty map, and field ids must be unique across the subject's
        // configs because toMap throws IllegalStateException on a duplicate key.
        Map<String, Boolean> fuzzMatchMap = fieldsPreloadConfig == null ? Collections.emptyMap()
                : fieldsPreloadConfig.stream()
                .collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, PreloadFieldConfigBean::isFuzzMatch));
        return copilotConnector.recommendInterpretQuestions(
                userAuthority,
                copilotLLMConfigBean,
                subjectSessionInfo.getSchemaBean(),
                modelId,
                query,
                interpretResult,
                fuzzMatchMap
        );
    }

    /**
     * Reads at most the first 100 dashboard question configs and matches each to the first custom
     * card with the same id. A config with no matching card or no questions adds nothing. Several
     * configs that point to one card each add their own card, all typed as trending.
     */
    @Override
    public List<RecommendCardDTO> recommendDashboardCards() {
        List<DashboardRecommendQuestionConfigDTO> dashboardRecommendQuestions = homePageCustomConfigService.getDashboardRecommendQuestions();
        List<CustomRecommendCardDTO> customRecommendCards = homePageCustomConfigService.getCustomRecommendCards();
        List<RecommendCardDTO> recommendCardDTOS = new ArrayList<>();
        List<Integer> recommendCardOrder = new ArrayList<>();
        for (int i = 0; i < dashboardRecommendQuestions.size() && i < MAX_RECOMMEND_CARD_COUNT; i++) {
            DashboardRecommendQuestionConfigDTO dashboardRecommendQuestion = dashboardRecommendQuestions.get(i);
            Optional<CustomRecommendCardDTO> recommendCardDTOOptional = customRecommendCards.stream()
                    .filter(customRecommendCard -> StringUtils.equals(customRecommendCard.getId(), dashboardRecommendQuestion.getCardId()))
                    .findFirst();
            if (recommendCardDTOOptional.isPresent()) {
                CustomRecommendCardDTO recommendCardDTO = recommendCardDTOOptional.get();
                // Each plain question string becomes a simple query sentence.
                List<QuerySentence> querySentences = dashboardRecommendQuestion.getQuestionList().stream().map(QuerySentence::createSimpleSentence).collect(Collectors.toList());
                if (!querySentences.isEmpty()) {
                    recommendCardDTOS.add(new RecommendCardDTO(
                            querySentences,
                            CardType.TRENDING,
                            recommendCardDTO.getName(),
                            recommendCardDTO.getIconIndex()));
                    // Kept in step with recommendCardDTOS so the sort below can look up each
                    // card's index by position.
                    recommendCardOrder.add(recommendCardDTO.getIndex());
                }
            }
        }
        // comparingInt unboxes each index, and reversed puts the highest index first.
        return IntStream.range(0, recommendCardDTOS.size())
                .boxed()
                .sorted(Comparator.comparingInt(recommendCardOrder::get).reversed())
                .map(recommendCardDTOS::get)
                .collect(Collectors.toList());
    }
}
