/*
 * Reads and saves home-page settings: two corporate-style variants, main and dashboard, and
 * recommendation cards with their recommended questions. Style text is kept in the
 * CorporateStyleConfig singleton, while each variant's icon is stored separately in the icon
 * persistence under CORP_ICON or DASHBOARD_CORP_ICON. Both style saves validate every field before
 * writing anything. Card and question methods convert between DTOs and beans held in
 * HomePageConfigRepo: question strings become non-editable QuerySentence objects on save and go
 * back to plain strings on read. Saving subject questions also queues a usage metric on the metric
 * thread pool, built from the current cards and the question counts per subject and card.
 */
package com.solberix.plugin.conversation.service.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.card.RecommendCardBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionConfigBean;
import com.solberix.plugin.conversation.config.CorporateStyleConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.ConfigSubjectDTO;
import com.solberix.plugin.conversation.dto.card.CardType;
import com.solberix.plugin.conversation.dto.home.CorporateStyleDTO;
import com.solberix.plugin.conversation.dto.home.CustomRecommendCardDTO;
import com.solberix.plugin.conversation.dto.home.DashboardRecommendQuestionConfigDTO;
import com.solberix.plugin.conversation.dto.home.RecommendQuestionConfigDTO;
import com.solberix.plugin.conversation.exception.KeywordIllegalLengthException;
import com.solberix.plugin.conversation.exception.word.KeywordIllegalCharacterException;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.CorporateStyleIconPersistence;
import com.solberix.plugin.conversation.repository.HomePageConfigRepo;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.HomePageCustomConfigService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.type.ChatType;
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
     * Storage keys for the two icon slots. Each variant has one slot, which is overwritten on save
     * or deleted when the submitted icon is empty.
     */
    public static final String CORP_ICON = "corp_icon";
    public static final String DASHBOARD_CORP_ICON = "dashboard_corp_icon";

    /**
     * All dependencies are resolved once when the instance is constructed, so ConversationContext
     * and the persistence manager must be able to supply them by then.
     */
    private final CorporateStyleConfig corporateStyleConfig = CorporateStyleConfig.getInstance();
    private final HomePageConfigRepo homePageConfigRepo = ConversationContext.getBean(HomePageConfigRepo.class);
    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    private final CorporateStyleIconPersistence corporateStyleIconPersistence = (CorporateStyleIconPersistence) ConversationPersistenceManager.CORPORATE_STYLE.getPersistence();
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);

    @Override
    public CorporateStyleDTO getCorporateStyle() {
        CorporateStyleDTO corporateStyleDTO = new CorporateStyleDTO();
        // When nothing is stored under CORP_ICON, the icon is left unset on the DTO.
        corporateStyleIconPersistence.get(CORP_ICON).ifPresent(corporateStyleDTO::setIcon);
        corporateStyleDTO.setName(corporateStyleConfig.getName());
        corporateStyleDTO.setWelcomeTitle(corporateStyleConfig.getWelcomeTitle());
        corporateStyleDTO.setWelcomeMessage(corporateStyleConfig.getWelcomeMessage());
        return corporateStyleDTO;
    }

    @Override
    public void saveCorporateStyle(CorporateStyleDTO corporateStyleDTO) {
        // Validation runs first, so an invalid DTO leaves both the config and the icon untouched.
        // Text fields are then written as given, even when null, while a null or empty icon
        // deletes the stored one instead of saving it.
        validateFields(corporateStyleDTO);
        corporateStyleConfig.setName(corporateStyleDTO.getName());
        corporateStyleConfig.setWelcomeTitle(corporateStyleDTO.getWelcomeTitle());
        corporateStyleConfig.setWelcomeMessage(corporateStyleDTO.getWelcomeMessage());
        if (StringUtils.isEmpty(corporateStyleDTO.getIcon())) {
            corporateStyleIconPersistence.delete(CORP_ICON);
        } else {
            corporateStyleIconPersistence.persist(corporateStyleDTO.getIcon(), CORP_ICON);
        }
    }

    @Override
    public CorporateStyleDTO getDashboardCorporateStyle() {
        CorporateStyleDTO corporateStyleDTO = new CorporateStyleDTO();
        // Mirrors getCorporateStyle, but reads the dashboard fields and the DASHBOARD_CORP_ICON
        // slot.
        corporateStyleIconPersistence.get(DASHBOARD_CORP_ICON).ifPresent(corporateStyleDTO::setIcon);
        corporateStyleDTO.setName(corporateStyleConfig.getDashboardName());
        corporateStyleDTO.setWelcomeTitle(corporateStyleConfig.getDashboardWelcomeTitle());
        corporateStyleDTO.setWelcomeMessage(corporateStyleConfig.getDashboardWelcomeMessage());
        return corporateStyleDTO;
    }

    @Override
    public void saveDashboardCorporateStyle(CorporateStyleDTO corporateStyleDTO) {
        // Uses the same validation limits as the main style, so a DTO valid for one variant is
        // valid for the other.
        validateFields(corporateStyleDTO);
        corporateStyleConfig.setDashboardName(corporateStyleDTO.getName());
        corporateStyleConfig.setDashboardWelcomeTitle(corporateStyleDTO.getWelcomeTitle());
        corporateStyleConfig.setDashboardWelcomeMessage(corporateStyleDTO.getWelcomeMessage());
        if (StringUtils.isEmpty(corporateStyleDTO.getIcon())) {
            corporateStyleIconPersistence.delete(DASHBOARD_CORP_ICON);
        } else {
            corporateStyleIconPersistence.persist(corporateStyleDTO.getIcon(), DASHBOARD_CORP_ICON);
        }
    }

    /**
     * Limits: name and welcome title at most 20 code points, welcome message at most 40; the icon
     * is checked only for angle brackets, not for length. Checks run in this order, so the first
     * failing field decides which exception is thrown.
     */
    private static void validateFields(CorporateStyleDTO corporateStyleDTO) {
        blockIllegalChar(corporateStyleDTO.getName());
        validNameMaxLength(corporateStyleDTO.getName(), 20);
        blockIllegalChar(corporateStyleDTO.getIcon());
        blockIllegalChar(corporateStyleDTO.getWelcomeTitle());
        validNameMaxLength(corporateStyleDTO.getWelcomeTitle(), 20);
        blockIllegalChar(corporateStyleDTO.getWelcomeMessage());
        validNameMaxLength(corporateStyleDTO.getWelcomeMessage(), 40);
    }

    private static void blockIllegalChar(String value) {
        // Null passes; a '<' or '>' anywhere fails, e.g. "A<b" throws
        // KeywordIllegalCharacterException with the value in its message.
        if (value != null && (value.contains("<") || value.contains(">"))) {
            throw new KeywordIllegalCharacterException(String.format("illegal character in %s", value));
        }
    }

    public static void validNameMaxLength(String fieldName, int maxLength) {
        if (fieldName != null) {
            // Counts Unicode code points, not chars, so a character outside the Basic Multilingual
            // Plane, such as an emoji, counts once: 20 of them pass a limit of 20 even though
            // length() is 40. Null skips the check.
            if (fieldName.codePoints().count() > maxLength) {
                throw new KeywordIllegalLengthException(String.format("length of %s is too long, max length is %d", fieldName, maxLength));
            }
        }
    }

    @Override
    public List<CustomRecommendCardDTO> getCustomRecommendCards() {
        // The repository returns cards sorted by index in descending order, and the stream keeps
        // that order.
        List<RecommendCardBean> recommendCards = homePageConfigRepo.getRecommendCardsOrderByIndexDesc();
        return recommendCards.stream()
                .map(rc -> {
                    CustomRecommendCardDTO customRecommendCardDTO = new CustomRecommendCardDTO();
                    customRecommendCardDTO.setId(rc.getId());
                    customRecommendCardDTO.setName(rc.getName());
                    customRecommendCardDTO.setIconIndex(rc.getIconIndex());
                    customRecommendCardDTO.setIndex(rc.getIndex());
                    return customRecommendCardDTO;
                }).collect(Collectors.toList());
    }

    @Override
    public void saveAllCustomRecommendCard(List<CustomRecommendCardDTO> customRecommendCardDTOs) {
        // Card type is not part of the DTO, so every card in the list is saved as TRENDING. The
        // whole list goes to the repository in one call.
        List<RecommendCardBean> recommendCardBeans = customRecommendCardDTOs.stream()
                .map(dto -> {
                    RecommendCardBean recommendCardBean = new RecommendCardBean();
                    recommendCardBean.setId(dto.getId());
                    recommendCardBean.setName(dto.getName());
                    recommendCardBean.setIconIndex(dto.getIconIndex());
                    recommendCardBean.setIndex(dto.getIndex());
                    recommendCardBean.setCardType(CardType.TRENDING);
                    return recommendCardBean;
                }).collect(Collectors.toList());
        homePageConfigRepo.saveAllRecommendCard(recommendCardBeans);
    }

    @Override
    public List<RecommendQuestionConfigDTO> getSubjectRecommendQuestions(List<String> subjectIds) {
        List<RecommendCardQuestionConfigBean> recommendCardQuestions = homePageConfigRepo.getRecommendCardQuestionConfigs(subjectIds);
        return recommendCardQuestions.stream().map(recommendCardQuestionBean -> {
            RecommendQuestionConfigDTO subjectRecommendQuestionDTO = new RecommendQuestionConfigDTO();
            // Only each sentence's query text is returned, and null sentences are skipped, so the
            // list can be shorter than the stored one.
            List<String> queryList = recommendCardQuestionBean.getQuestionList().stream()
                    .filter(Objects::nonNull)
                    .map(QuerySentence::getQuery).collect(Collectors.toList());
            subjectRecommendQuestionDTO.setQuestionList(queryList);
            subjectRecommendQuestionDTO.setSubjectId(recommendCardQuestionBean.getSubjectId());
            subjectRecommendQuestionDTO.setCardId(recommendCardQuestionBean.getCardId());
            return subjectRecommendQuestionDTO;
        }).collect(Collectors.toList());
    }

    @Override
    public List<DashboardRecommendQuestionConfigDTO> getDashboardRecommendQuestions() {
        // Dashboard questions are looked up by chat type without any subject id, so the DTO
        // carries only the card id and the questions.
        List<RecommendCardQuestionConfigBean> dashboardRecommendCardQuestionConfigs
                = homePageConfigRepo.getRecommendCardQuestionConfigsWithoutSubjectId(ChatType.DASHBOARD);
        return dashboardRecommendCardQuestionConfigs.stream()
                .map(recommendCardQuestionConfigBean -> {
                    DashboardRecommendQuestionConfigDTO dashboardRecommendQuestionDTO = new DashboardRecommendQuestionConfigDTO();
                    List<String> queryList = recommendCardQuestionConfigBean.getQuestionList().stream()
                            .filter(Objects::nonNull)
                            .map(QuerySentence::getQuery).collect(Collectors.toList());
                    dashboardRecommendQuestionDTO.setQuestionList(queryList);
                    dashboardRecommendQuestionDTO.setCardId(recommendCardQuestionConfigBean.getCardId());
                    return dashboardRecommendQuestionDTO;
                }).collect(Collectors.toList());
    }

    @Override
    public void saveSubjectRecommendQuestion(List<RecommendQuestionConfigDTO> subjectRecommendQuestionDTOList, UserAuthority userAuthority) {
        try {
            // Entries without a subject id are dropped here and are also left out of the metric,
            // so they are neither saved nor counted.
            List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigBeans = subjectRecommendQuestionDTOList.stream()
                    .filter(s -> s.getSubjectId() != null)
                    .map(s -> {
                        RecommendCardQuestionConfigBean recommendCardQuestionBean = new RecommendCardQuestionConfigBean();
                        recommendCardQuestionBean.setSubjectId(s.getSubjectId());
                        recommendCardQuestionBean.setCardId(s.getCardId());
                        List<QuerySentence> querySentenceList = s.getQuestionList().stream()
                                .map(query -> {
                                    // Each question becomes a simple sentence bound to its subject
                                    // id and marked non-editable; the card config gets chat type
                                    // SUBJECT.
                                    QuerySentence simpleSentence = QuerySentence.createSimpleSentence(query, s.getSubjectId());
                                    simpleSentence.setEditable(false);
                                    return simpleSentence;
                                }).collect(Collectors.toList());
                        recommendCardQuestionBean.setQuestionList(querySentenceList);
                        recommendCardQuestionBean.setChatType(ChatType.SUBJECT);
                        return recommendCardQuestionBean;
                    }).collect(Collectors.toList());
            homePageConfigRepo.saveRecommendCardQuestions(recommendCardQuestionConfigBeans);
        } finally {
            // In finally, so the metric is queued even when building or saving the beans throws.
            // It is computed from the input DTOs, not from what was stored.
            asyncCommitHomePageConfigMetric(subjectRecommendQuestionDTOList, userAuthority);
        }
    }

    @Override
    public void saveDashboardRecommendQuestion(List<DashboardRecommendQuestionConfigDTO> recommendQuestionConfigDTOS, UserAuthority userAuthority) {
        // Unlike the subject variant, this save queues no metric, and its sentences carry no
        // subject id.
        List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigBeans
                = recommendQuestionConfigDTOS.stream()
                .map(dto -> {
                    RecommendCardQuestionConfigBean recommendCardQuestionBean = new RecommendCardQuestionConfigBean();
                    recommendCardQuestionBean.setCardId(dto.getCardId());
                    recommendCardQuestionBean.setChatType(ChatType.DASHBOARD);
                    List<QuerySentence> querySentenceList = dto.getQuestionList().stream()
                            .map(query -> {
                                QuerySentence simpleSentence = QuerySentence.createSimpleSentence(query);
                                simpleSentence.setEditable(false);
                                return simpleSentence;
                            }).collect(Collectors.toList());
                    recommendCardQuestionBean.setQuestionList(querySentenceList);
                    return recommendCardQuestionBean;
                }).collect(Collectors.toList());
        homePageConfigRepo.saveDashboardRecommendCardQuestions(recommendCardQuestionConfigBeans);
    }

    private void asyncCommitHomePageConfigMetric(List<RecommendQuestionConfigDTO> subjectRecommendQuestionDTOList, UserAuthority userAuthority) {
        // Runs on the metric pool, so the caller does not wait for it. The cards are read again on
        // that thread, so the card count and names reflect the repository when the task runs.
        this.metricService.getMetricTreadPool().execute(() -> {
            List<RecommendCardBean> recommendCardsOrderByIndexDesc = this.homePageConfigRepo.getRecommendCardsOrderByIndexDesc();
            int categoryNum = recommendCardsOrderByIndexDesc.size();
            // Card names are joined with semicolons in index-descending order, e.g. cards "Sales"
            // then "Cost" give "Sales;Cost".
            String categoryName = recommendCardsOrderByIndexDesc.stream()
                    .map(RecommendCardBean::getName)
                    .collect(Collectors.joining(";"));
            JSONArray jsonArray = new JSONArray();
            // Groups the input by subject id and, below at 408, each subject's entries by card id,
            // so repeated entries for the same pair are counted together.
            Map<String, List<RecommendQuestionConfigDTO>> dtoGroupBySubjectId = subjectRecommendQuestionDTOList.stream()
                    .filter(dto -> dto.getSubjectId() != null)
                    .collect(Collectors.groupingBy(RecommendQuestionConfigDTO::getSubjectId));
            for (Map.Entry<String, List<RecommendQuestionConfigDTO>> subjectIdDTOEntry : dtoGroupBySubjectId.entrySet()) {
                String subjectId = subjectIdDTOEntry.getKey();
                JSONArray cardArray = new JSONArray();
                List<RecommendQuestionConfigDTO> recommendQuestionConfigDTOS = subjectIdDTOEntry.getValue();
                Map<String, List<RecommendQuestionConfigDTO>> dtoGroupBySubjectIdAndCardId = recommendQuestionConfigDTOS.stream()
                        .collect(Collectors.groupingBy(RecommendQuestionConfigDTO::getCardId));
                for (Map.Entry<String, List<RecommendQuestionConfigDTO>> cardIdDTOEntry : dtoGroupBySubjectIdAndCardId.entrySet()) {
                    // A card id not found among the current cards adds no entry to the metric.
                    Optional<RecommendCardBean> recommendCardBeanOptional = recommendCardsOrderByIndexDesc.stream()
                            .filter(card -> cardIdDTOEntry.getKey().equals(card.getId())).findFirst();
                    if (recommendCardBeanOptional.isPresent()) {
                        RecommendCardBean recommendCardBean = recommendCardBeanOptional.get();
                        String cardBeanName = recommendCardBean.getName();
                        JSONObject cardJsonObject = new JSONObject();
                        // Sums the question counts over every DTO with this subject and card, e.g.
                        // two DTOs with 3 and 2 questions give 5.
                        long count = cardIdDTOEntry.getValue().stream()
                                .mapToLong(dto -> dto.getQuestionList().size())
                                .sum();
                        // Keyed by card name. Each card is its own object in the array, so two
                        // cards sharing a name stay separate.
                        cardJsonObject.put(cardBeanName, count);
                        cardArray.add(cardJsonObject);
                    }
                }
                JSONObject jsonObject = new JSONObject();
                // Each subject yields {subjectId: [{cardName: count}, ...]}; a subject whose card
                // ids are all unknown still appears, with an empty array.
                jsonObject.put(subjectId, cardArray);
                jsonArray.add(jsonObject);
            }
            String recQryNum = jsonArray.toString();
            // The user name is read on the pool thread when the task runs, after the save method
            // has returned.
            this.metricService.commitRecommendCardMetric(categoryNum, categoryName, recQryNum, userAuthority.getUserName());
        });
    }

    @Override
    public void deleteSubjectRecommendQuestion(String subjectId) {
        homePageConfigRepo.deleteRecommendCardQuestions(subjectId);
    }

    @Override
    public List<ConfigSubjectDTO> getRecommendQuestionSubjectIds(UserAuthority userAuthority) {
        // The ids come from a set, so each subject appears once, and the set's iteration order
        // carries into the list passed on.
        Set<String> subjectIds = homePageConfigRepo.getSubjectIds();
        return conversationConfigService.getConfigSubjectDTOS(userAuthority, new ArrayList<>(subjectIds));
    }
}
