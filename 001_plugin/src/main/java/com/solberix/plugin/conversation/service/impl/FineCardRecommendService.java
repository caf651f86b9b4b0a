/*
 * Builds recommendation cards of suggested questions for the subjects a user or chat session may
 * reach, and asks the copilot connector for follow-up questions after an interpretation. Both card
 * entry points resolve a list of subject ids and pass it to one shared routine. That routine loads
 * question beans from the home page configuration, groups them by card id, merges each card's
 * questions and orders the cards by their configured index, highest first. Collaborators are
 * looked up once from the conversation context and kept in final fields.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.card.RecommendCardBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.repository.HomePageConfigRepo;
import com.solberix.plugin.conversation.service.CardRecommendService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineCardRecommendService implements CardRecommendService {

    private final SubjectPreloadService subjectPreLoadService;
    private final ConversationSessionManager subjectSessionManager;

    private final HomePageConfigRepo homePageConfigRepo;

    private final ConversationConfigService configService;
    private final CopilotConnector copilotConnector;

    /**
     * Each collaborator is fetched once when the service is built, so every later call reuses the
     * same instances.
     */
    public FineCardRecommendService() {
        this.subjectPreLoadService = ConversationContext.getBean(SubjectPreloadService.class);
        this.subjectSessionManager = ConversationContext.getBean(ConversationSessionManager.class);
        this.homePageConfigRepo = ConversationContext.getBean(HomePageConfigRepo.class);
        this.configService = ConversationContext.getBean(ConversationConfigService.class);
        this.copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    }

    @Override
    public List<RecommendCardDTO> recommendCards(UserAuthority userAuthority) {
        // Cards here follow the user's authority, while the session overload uses the session's
        // own subject list.
        List<String> authorizedSubjects = this.subjectPreLoadService.getAuthorizedSubjects(userAuthority);
        return getRecommendCardDTOS(authorizedSubjects);
    }

    @NotNull
    private List<RecommendCardDTO> getRecommendCardDTOS(List<String> authorizedSubjects) {
        List<RecommendCardQuestionBean> recommendCardQuestions;
        // Only when the list holds exactly one subject and that subject is a DC subject id are
        // questions fetched under the fixed key instead of the real id; any other list, empty or
        // null included, goes to the repository unchanged.
        if (CollectionUtils.isNotEmpty(authorizedSubjects) && authorizedSubjects.size() == 1 && ConversationSubjectUtil.isDCSubjectId(authorizedSubjects.get(0))) {
            recommendCardQuestions = this.homePageConfigRepo.getRecommendCardQuestions(Collections.singletonList("QA_DATA_CENTER_SUBJECT_ID"));
        } else {
            recommendCardQuestions = this.homePageConfigRepo.getRecommendCardQuestions(authorizedSubjects);
        }

        List<RecommendCardDTO> recommendCardDTOS = new ArrayList<>();
        // groupingBy collects into a map whose iteration order does not follow the configuration,
        // so card order is restored below from each card's index.
        Map<String, List<RecommendCardQuestionBean>> cardsGroupByCardId = recommendCardQuestions.stream().collect(Collectors.groupingBy(bean -> bean.getRecommendCard().getId()));
        // Holds each kept card's index at the same position as its DTO in recommendCardDTOS; both
        // lists must grow together or the sort pairs the wrong cards.
        List<Integer> recommendCardOrder = new ArrayList<>();
        for (Map.Entry<String, List<RecommendCardQuestionBean>> cardEntry : cardsGroupByCardId.entrySet()) {
            RecommendCardDTO recommendCardDTO = new RecommendCardDTO();
            List<RecommendCardQuestionBean> recommendCardQuestionBeans = cardEntry.getValue();
            if (CollectionUtils.isEmpty(recommendCardQuestionBeans)) {
                continue;
            }
            // All beans in a group share one card id, so the first bean supplies the card's name,
            // type and icon.
            RecommendCardBean recommendCard = recommendCardQuestionBeans.get(0).getRecommendCard();
            recommendCardDTO.setName(recommendCard.getName());
            recommendCardDTO.setType(recommendCard.getCardType());
            recommendCardDTO.setIconIndex(recommendCard.getIconIndex());
            List<QuerySentence> querySentenceList = recommendCardQuestionBeans.stream().flatMap(bean -> bean.getQuestionList().stream()).collect(Collectors.toList());
            // A card whose beans carry no questions is dropped before either list grows.
            if (CollectionUtils.isEmpty(querySentenceList)) {
                continue;
            }
            recommendCardDTO.setQuestionList(querySentenceList);
            recommendCardDTOS.add(recommendCardDTO);
            recommendCardOrder.add(recommendCard.getIndex());
        }
        // Sorts positions 0..n-1 by stored index, descending, then maps each position back to its
        // DTO; for indexes [2, 5, 1] the result is cards 1, 0, 2. Equal indexes keep map order
        // because sorting an ordered stream is stable.
        List<RecommendCardDTO> sortedRecommendCardDTOS = IntStream.range(0, recommendCardDTOS.size())
                .boxed()
                .sorted(
                        Comparator.comparing(recommendCardOrder::get).reversed()
                ).map(recommendCardDTOS::get)
                .collect(Collectors.toList());
        return sortedRecommendCardDTOS;
    }

    @Override
    public List<RecommendCardDTO> recommendCards(String sessionId) {
        // An unknown session id raises AISessionNotExistException instead of returning an empty
        // list.
        ConversationSession conversationSession = this.subjectSessionManager.getSession(sessionId).orElseThrow(() -> new AISessionNotExistException(sessionId));
        return getRecommendCardDTOS(conversationSession.getAvailableSubjectIds());
    }

    @Override
    public List<String> recommendInterpretQuestions(UserAuthority userAuthority, String query, String chatSessionId, String interpretResult) {
        ConversationSession session = this.subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        // The model id comes from the last history round and is null when the session has no
        // rounds yet.
        String modelId = session.getLastRound().map(ConversationSession.HistoryRound::getModelId).orElse(null);
        // The session must have a focusing subject, otherwise AISessionNotFocusSubjectException is
        // thrown; its schema is sent with the LLM config, query and interpretation, and the
        // connector's list is returned as is.
        return this.copilotConnector.recommendInterpretQuestions(userAuthority,
                copilotLLMConfigBean,
                session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSchemaBean(),
                modelId,
                query,
                interpretResult);
    }


}
