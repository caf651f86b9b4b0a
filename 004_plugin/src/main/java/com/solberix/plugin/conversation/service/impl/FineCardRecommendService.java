/*
 * Builds recommended question cards for the conversation home page and suggests follow-up
 * questions after an interpretation. Card recommendations start from a list of subject ids, taken
 * either from the user's authorized subjects or from a chat session's single subject. That list
 * goes to the home-page config repository. The returned question beans are grouped into one DTO
 * per card. Interpretation suggestions are delegated to the copilot connector, using the session's
 * schema and latest model.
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
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.repository.HomePageConfigRepo;
import com.solberix.plugin.conversation.service.CardRecommendService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionManager;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineCardRecommendService implements CardRecommendService {

    /**
     * All collaborators are resolved from ConversationContext when an instance is created, so
     * those beans must already be registered at that point.
     */
    private final SubjectPreloadService subjectPreLoadService = ConversationContext.getBean(SubjectPreloadService.class);

    private final ConversationSubjectSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSubjectSessionManager.class);

    private final HomePageConfigRepo homePageConfigRepo = ConversationContext.getBean(HomePageConfigRepo.class);

    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);

    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);

    @Override
    public List<RecommendCardDTO> recommendCards(UserAuthority userAuthority) {
        List<String> authorizedSubjects = subjectPreLoadService.getAuthorizedSubjects(userAuthority);
        return getRecommendCardDTOS(authorizedSubjects);
    }

    private @NotNull List<RecommendCardDTO> getRecommendCardDTOS(List<String> authorizedSubjects) {
        List<RecommendCardQuestionBean> recommendCardQuestions;
        // When exactly one subject is authorized and it is a data-center subject id, the fixed key
        // QA_DATA_CENTER_SUBJECT_ID is queried instead of that id. Data-center cards are therefore
        // stored under this key rather than the actual subject id. With zero subjects or several
        // subjects, the list is passed through as is.
        if (CollectionUtils.isNotEmpty(authorizedSubjects) && authorizedSubjects.size() == 1 && ConversationSubjectUtil.isDCSubjectId(authorizedSubjects.get(0))) {
            recommendCardQuestions = homePageConfigRepo.getRecommendCardQuestions(Collections.singletonList("QA_DATA_CENTER_SUBJECT_ID"));
        } else {
            recommendCardQuestions = homePageConfigRepo.getRecommendCardQuestions(authorizedSubjects);
        }
        List<RecommendCardDTO> recommendCardDTOS = new ArrayList<>();
        // Beans are grouped by their card's id, so every bean needs a non-null card with a
        // non-null id. The groupingBy collector gives no ordering guarantee, so the order of the
        // returned cards need not follow the repository order.
        Map<String, List<RecommendCardQuestionBean>> cardsGroupByCardId = recommendCardQuestions.stream().collect(Collectors.groupingBy(bean -> bean.getRecommendCard().getId()));
        for (Map.Entry<String, List<RecommendCardQuestionBean>> cardEntry : cardsGroupByCardId.entrySet()) {
            RecommendCardDTO recommendCardDTO = new RecommendCardDTO();
            List<RecommendCardQuestionBean> recommendCardQuestionBeans = cardEntry.getValue();
            if (CollectionUtils.isEmpty(recommendCardQuestionBeans)) {
                continue;
            }
            // Name, type and icon come from the first bean of the group. Beans sharing an id are
            // assumed to describe the same card.
            RecommendCardBean recommendCard = recommendCardQuestionBeans.get(0).getRecommendCard();
            recommendCardDTO.setName(recommendCard.getName());
            recommendCardDTO.setType(recommendCard.getCardType());
            recommendCardDTO.setIconIndex(recommendCard.getIconIndex());
            // Question lists of all beans for the card are concatenated in bean order. A card
            // whose combined list is empty is left out of the result entirely.
            List<QuerySentence> querySentenceList = recommendCardQuestionBeans.stream().flatMap(bean -> bean.getQuestionList().stream()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(querySentenceList)) {
                continue;
            }
            recommendCardDTO.setQuestionList(querySentenceList);
            recommendCardDTOS.add(recommendCardDTO);
        }
        return recommendCardDTOS;
    }

    @Override
    public List<RecommendCardDTO> recommendCards(String sessionId) {
        ConversationSubjectSession conversationSubjectSession = subjectSessionManager.getSession(sessionId).orElseThrow(() -> new AISessionNotExistException(sessionId));
        // Uses only the session's own subject, so a session on a data-center subject also goes
        // through the shared-key branch above. An unknown session id throws
        // AISessionNotExistException.
        return getRecommendCardDTOS(Collections.singletonList(conversationSubjectSession.getSubjectId()));
    }

    @Override
    public List<String> recommendInterpretQuestions(UserAuthority userAuthority, String query, String chatSessionId, String interpretResult) {
        ConversationSubjectSession subjectSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        // The model id comes from the most recent history round and is null when the session has
        // no rounds yet.
        String modelId = subjectSession.getLastRound().map(ConversationSubjectSession.HistoryRound::getModelId).orElse(null);
        return copilotConnector.recommendInterpretQuestions(userAuthority, copilotLLMConfigBean, subjectSession.getSchemaBean(), modelId, query, interpretResult);
    }
}
