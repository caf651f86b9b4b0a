/*
 * Reads and saves the conversation home page configuration: the corporate style, the custom
 * recommend cards and the recommended questions set per subject and card. The style name and
 * welcome text live in CorporateStyleConfig, while the icon is kept separately in the icon
 * persistence under CORP_ICON. Cards and question configs are converted between repository beans
 * and DTOs. Questions are stored as QuerySentence objects and returned as plain query strings.
 * Each call to saveSubjectRecommendQuestion submits a metric task to the metric service's pool,
 * which summarizes the card names and the question counts per subject and card.
 */
package com.solberix.plugin.conversation.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.card.RecommendCardBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionConfigBean;
import com.solberix.plugin.conversation.config.CorporateStyleConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.ConfigSubjectDTO;
import com.solberix.plugin.conversation.dto.card.CardType;
import com.solberix.plugin.conversation.dto.home.CorporateStyleDTO;
import com.solberix.plugin.conversation.dto.home.CustomRecommendCardDTO;
import com.solberix.plugin.conversation.dto.home.SubjectRecommendQuestionConfigDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.CorporateStyleIconPersistence;
import com.solberix.plugin.conversation.repository.HomePageConfigRepo;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.HomePageCustomConfigService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class FineHomePageCustomConfigService implements HomePageCustomConfigService {
    /**
     * Single key under which the corporate icon is stored, read and deleted.
     */
    public static final String CORP_ICON = "corp_icon";

    private final CorporateStyleConfig corporateStyleConfig = CorporateStyleConfig.getInstance();
    private final HomePageConfigRepo homePageConfigRepo = ConversationContext.getBean(HomePageConfigRepo.class);
    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    /**
     * The CORPORATE_STYLE persistence is cast when the service is built, so it must be a
     * CorporateStyleIconPersistence or construction fails with ClassCastException.
     */
    private final CorporateStyleIconPersistence corporateStyleIconPersistence = (CorporateStyleIconPersistence) ConversationPersistenceManager.CORPORATE_STYLE.getPersistence();
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);

    @Override
    public CorporateStyleDTO getCorporateStyle() {
        CorporateStyleDTO corporateStyleDTO = new CorporateStyleDTO();
        // The icon is set only when the persistence returns one; otherwise the DTO's icon is left
        // unset.
        corporateStyleIconPersistence.get(CORP_ICON).ifPresent(corporateStyleDTO::setIcon);
        corporateStyleDTO.setName(corporateStyleConfig.getName());
        corporateStyleDTO.setWelcomeText(corporateStyleConfig.getWelcomeText());
        return corporateStyleDTO;
    }

    @Override
    public void saveCorporateStyle(CorporateStyleDTO corporateStyleDTO) {
        corporateStyleConfig.setName(corporateStyleDTO.getName());
        corporateStyleConfig.setWelcomeText(corporateStyleDTO.getWelcomeText());
        // An empty or null icon deletes the stored icon instead of persisting an empty value.
        if (StringUtils.isEmpty(corporateStyleDTO.getIcon())) {
            corporateStyleIconPersistence.delete(CORP_ICON);
        } else {
            corporateStyleIconPersistence.persist(corporateStyleDTO.getIcon(), CORP_ICON);
        }
    }

    @Override
    public List<CustomRecommendCardDTO> getCustomRecommendCards() {
        // The DTO list keeps the order in which the repository returns the cards, and only the ID,
        // name, icon index and index are copied.
        List<RecommendCardBean> recommendCards = homePageConfigRepo.getRecommendCardsOrderByIndexDesc();
        return recommendCards.stream()
                .map(rc -> {
                    CustomRecommendCardDTO customRecommendCardDTO = new CustomRecommendCardDTO();
                    customRecommendCardDTO.setId(rc.getId());
                    customRecommendCardDTO.setName(rc.getName());
                    customRecommendCardDTO.setIconIndex(rc.getIconIndex());
                    customRecommendCardDTO.setIndex(rc.getIndex());
                    return customRecommendCardDTO;
                })
                .collect(Collectors.toList());
    }

    @Override
    public void saveAllCustomRecommendCard(List<CustomRecommendCardDTO> customRecommendCardDTOs) {
        // Each DTO maps to one bean, and its ID and index pass unchanged to saveAllRecommendCard.
        List<RecommendCardBean> recommendCardBeans = customRecommendCardDTOs.stream()
                .map(dto -> {
                    RecommendCardBean recommendCardBean = new RecommendCardBean();
                    recommendCardBean.setId(dto.getId());
                    recommendCardBean.setName(dto.getName());
                    recommendCardBean.setIconIndex(dto.getIconIndex());
                    recommendCardBean.setIndex(dto.getIndex());
                    // 目前的卡片，均为热点卡片
                    recommendCardBean.setCardType(CardType.TRENDING);
                    return recommendCardBean;
                })
                .collect(Collectors.toList());
        homePageConfigRepo.saveAllRecommendCard(recommendCardBeans);
    }

    @Override
    public List<SubjectRecommendQuestionConfigDTO> getSubjectRecommendQuestions(List<String> subjectIds) {
        List<RecommendCardQuestionConfigBean> recommendCardQuestions = homePageConfigRepo.getRecommendCardQuestionConfigs(subjectIds);
        return recommendCardQuestions.stream()
                .map(recommendCardQuestionBean -> {
                    SubjectRecommendQuestionConfigDTO subjectRecommendQuestionDTO = new SubjectRecommendQuestionConfigDTO();
                    // Null sentences are dropped before each query is read, so a stored list [s1,
                    // null, s2] becomes two strings.
                    List<String> queryList = recommendCardQuestionBean.getQuestionList().stream()
                            .filter(Objects::nonNull)
                            .map(QuerySentence::getQuery)
                            .collect(Collectors.toList());
                    subjectRecommendQuestionDTO.setQuestionList(queryList);
                    subjectRecommendQuestionDTO.setSubjectId(recommendCardQuestionBean.getSubjectId());
                    subjectRecommendQuestionDTO.setCardId(recommendCardQuestionBean.getCardId());
                    return subjectRecommendQuestionDTO;
                })
                .collect(Collectors.toList());
    }

    @Override
    public void saveSubjectRecommendQuestion(List<SubjectRecommendQuestionConfigDTO> subjectRecommendQuestionDTOList, UserAuthority userAuthority) {
        try {
            List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigBeans = subjectRecommendQuestionDTOList.stream()
                    .map(s -> {
                        RecommendCardQuestionConfigBean recommendCardQuestionBean = new RecommendCardQuestionConfigBean();
                        recommendCardQuestionBean.setSubjectId(s.getSubjectId());
                        recommendCardQuestionBean.setCardId(s.getCardId());
                        // Each question string becomes a simple QuerySentence bound to the owning
                        // subject ID; a null question list throws NullPointerException, which
                        // still triggers the metric task in finally.
                        List<QuerySentence> querySentenceList = s.getQuestionList().stream()
                                .map(query -> QuerySentence.createSimpleSentence(query, s.getSubjectId()))
                                .collect(Collectors.toList());
                        recommendCardQuestionBean.setQuestionList(querySentenceList);
                        return recommendCardQuestionBean;
                    })
                    .collect(Collectors.toList());
            homePageConfigRepo.saveRecommendCardQuestions(recommendCardQuestionConfigBeans);
        } finally {
            asyncCommitHomePageConfigMetric(subjectRecommendQuestionDTOList, userAuthority);
        }
    }

    /**
     * Builds the recommend card metric on the metric pool. categoryNum is the number of stored
     * cards and categoryName is their names joined by ";". recQryNum is a JSON array holding one
     * object per subject, each mapping to an array of card-name-to-question-count objects.
     */
    private void asyncCommitHomePageConfigMetric(List<SubjectRecommendQuestionConfigDTO> subjectRecommendQuestionDTOList, UserAuthority userAuthority) {
        // 埋点配置
        metricService.getMetricTreadPool().submit(() -> {
            // Cards are re-read inside the task, so the metric reflects the repository state at
            // the time the task runs.
            List<RecommendCardBean> recommendCardsOrderByIndexDesc = homePageConfigRepo.getRecommendCardsOrderByIndexDesc();
            int categoryNum = recommendCardsOrderByIndexDesc.size();
            // Example: cards named "Hot" and "New" give categoryNum 2 and categoryName "Hot;New".
            String categoryName = recommendCardsOrderByIndexDesc.stream()
                    .map(RecommendCardBean::getName)
                    .collect(Collectors.joining(";"));
            JSONArray jsonArray = new JSONArray();
            Map<String, List<SubjectRecommendQuestionConfigDTO>> dtoGroupBySubjectId = subjectRecommendQuestionDTOList.stream()
                    .collect(Collectors.groupingBy(SubjectRecommendQuestionConfigDTO::getSubjectId));
            for (Map.Entry<String, List<SubjectRecommendQuestionConfigDTO>> subjectIdDTOEntry : dtoGroupBySubjectId.entrySet()) {
                String subjectId = subjectIdDTOEntry.getKey();
                JSONArray cardArray = new JSONArray();
                List<SubjectRecommendQuestionConfigDTO> subjectRecommendQuestionConfigDTOS = subjectIdDTOEntry.getValue();
                Map<String, List<SubjectRecommendQuestionConfigDTO>> dtoGroupBySubjectIdAndCardId = subjectRecommendQuestionConfigDTOS.stream()
                        .collect(Collectors.groupingBy(SubjectRecommendQuestionConfigDTO::getCardId));
                for (Map.Entry<String, List<SubjectRecommendQuestionConfigDTO>> cardIdDTOEntry : dtoGroupBySubjectIdAndCardId.entrySet()) {
                    // Card IDs that are not among the stored cards are skipped, so their questions
                    // are not counted.
                    Optional<RecommendCardBean> recommendCardBeanOptional = recommendCardsOrderByIndexDesc.stream()
                            .filter(card -> cardIdDTOEntry.getKey().equals(card.getId()))
                            .findFirst();
                    if (recommendCardBeanOptional.isPresent()) {
                        RecommendCardBean recommendCardBean = recommendCardBeanOptional.get();
                        String cardBeanName = recommendCardBean.getName();
                        JSONObject cardJsonObject = new JSONObject();
                        // Counts are summed across DTOs that share a subject and card. For subject
                        // s1 and card c1 named "Hot", two DTOs with 2 and 1 questions give
                        // {"s1":[{"Hot":3}]}.
                        long count = cardIdDTOEntry.getValue().stream().mapToLong(dto -> dto.getQuestionList().size()).sum();
                        cardJsonObject.put(cardBeanName, count);
                        cardArray.add(cardJsonObject);
                    }
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(subjectId, cardArray);
                jsonArray.add(jsonObject);
            }
            String recQryNum = jsonArray.toString();
            // The user name, not the user ID, is sent with the metric.
            metricService.commitRecommendCardMetric(categoryNum, categoryName, recQryNum, userAuthority.getUserName());
        });
    }

    @Override
    public void deleteSubjectRecommendQuestion(String subjectId) {
        homePageConfigRepo.deleteRecommendCardQuestions(subjectId);
    }

    @Override
    public List<ConfigSubjectDTO> getRecommendQuestionSubjectIds(UserAuthority userAuthority){
        // The subject IDs that have question configs are copied into a list and resolved into
        // subject DTOs by the config service for this user.
        Set<String> subjectIds = homePageConfigRepo.getSubjectIds();
        return conversationConfigService.getConfigSubjectDTOS(userAuthority, new ArrayList<>(subjectIds));
    }
}
