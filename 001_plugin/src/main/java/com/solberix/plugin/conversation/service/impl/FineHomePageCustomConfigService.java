/*
 * Reads and saves the home page settings: the corporate style, the list of recommend cards, and
 * the recommend questions set per subject. Each read or save maps DTOs to or from beans and goes
 * through HomePageConfigRepo in a single call. The corporate style is split across two stores:
 * name and welcome text go to the CorporateStyleConfig singleton, and the icon goes to a separate
 * icon persistence under one fixed key. Saving recommend questions also queues a metric task on
 * the MetricService pool, even when the save throws; that task re-reads the cards and counts
 * questions per subject and card.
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
import com.solberix.plugin.conversation.exception.KeywordIllegalLengthException;
import com.solberix.plugin.conversation.exception.word.KeywordIllegalCharacterException;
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
     * Fixed key under which the single corporate icon is read, written and deleted, so there is at
     * most one stored icon.
     */
    public static final String CORP_ICON = "corp_icon";
    /**
     * These collaborators are looked up once, when the instance is created, and are shared by all
     * calls on it.
     */
    private final CorporateStyleConfig corporateStyleConfig = CorporateStyleConfig.getInstance();
    private final HomePageConfigRepo homePageConfigRepo = ConversationContext.getBean(HomePageConfigRepo.class);
    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    /**
     * The cast requires the CORPORATE_STYLE persistence to be a CorporateStyleIconPersistence; any
     * other type fails with a ClassCastException when the instance is built.
     */
    private final CorporateStyleIconPersistence corporateStyleIconPersistence = (CorporateStyleIconPersistence) ConversationPersistenceManager.CORPORATE_STYLE.getPersistence();
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);


    @Override
    public CorporateStyleDTO getCorporateStyle() {
        CorporateStyleDTO corporateStyleDTO = new CorporateStyleDTO();
        // The icon is set only if one is stored; otherwise the DTO keeps its default icon value.
        corporateStyleIconPersistence.get(CORP_ICON).ifPresent(corporateStyleDTO::setIcon);
        corporateStyleDTO.setName(corporateStyleConfig.getName());
        corporateStyleDTO.setWelcomeText(corporateStyleConfig.getWelcomeText());
        return corporateStyleDTO;
    }

    @Override
    public void saveCorporateStyle(CorporateStyleDTO corporateStyleDTO) {
        // All fields are validated before anything is written, so a rejected DTO changes neither
        // the config nor the stored icon.
        validateFields(corporateStyleDTO);
        corporateStyleConfig.setName(corporateStyleDTO.getName());
        corporateStyleConfig.setWelcomeText(corporateStyleDTO.getWelcomeText());
        // An icon that StringUtils.isEmpty treats as empty removes the stored icon instead of
        // saving a blank one, so clearing the icon in the UI deletes it.
        if (StringUtils.isEmpty(corporateStyleDTO.getIcon())) {
            corporateStyleIconPersistence.delete(CORP_ICON);
        } else {
            corporateStyleIconPersistence.persist(corporateStyleDTO.getIcon(), CORP_ICON);
        }
    }

    /**
     * The name gets both the character check and the length check, while the icon and welcome text
     * get only the character check; null fields pass both checks.
     */
    private static void validateFields(CorporateStyleDTO corporateStyleDTO) {
        blockIllegalChar(corporateStyleDTO.getName());
        validNameMaxLength(corporateStyleDTO.getName());
        blockIllegalChar(corporateStyleDTO.getIcon());
        blockIllegalChar(corporateStyleDTO.getWelcomeText());
    }

    private static void blockIllegalChar(String value) {
        // A value such as "a<b" is rejected because it contains "<"; the exception message carries
        // the whole value.
        if (value != null && (value.contains("<") || value.contains(">"))) {
            throw new KeywordIllegalCharacterException(String.format("illegal character in %s", value));
        }
    }

    public static void validNameMaxLength(String fieldName) {
        // Length counts Unicode code points, not UTF-16 chars: twenty emoji take forty chars but
        // count as 20 and pass, while any 21 code points fail.
        if (fieldName != null && fieldName.codePoints().count() > 20L) {
            throw new KeywordIllegalLengthException(String.format("length of %s is too long, max length is 20", fieldName));
        }
    }

    @Override
    public List<CustomRecommendCardDTO> getCustomRecommendCards() {
        // Cards keep the order the repo returns, by index descending, because the stream mapping
        // preserves order.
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
        // Id, name, icon index and index are copied from each DTO, and every card is stored with
        // type TRENDING whatever the caller sent. The whole list is saved in one repo call.
        List<RecommendCardBean> recommendCardBeans = customRecommendCardDTOs.stream().map(dto -> {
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
    public List<SubjectRecommendQuestionConfigDTO> getSubjectRecommendQuestions(List<String> subjectIds) {
        // Null entries in a question list are dropped before their query text is taken. The list
        // itself is read without a null check, so each bean must carry one.
        List<RecommendCardQuestionConfigBean> recommendCardQuestions = homePageConfigRepo.getRecommendCardQuestionConfigs(subjectIds);
        return recommendCardQuestions.stream().map(recommendCardQuestionBean -> {
            SubjectRecommendQuestionConfigDTO subjectRecommendQuestionDTO = new SubjectRecommendQuestionConfigDTO();
            List<String> queryList = recommendCardQuestionBean.getQuestionList().stream().filter(Objects::nonNull).map(QuerySentence::getQuery).collect(Collectors.toList());
            subjectRecommendQuestionDTO.setQuestionList(queryList);
            subjectRecommendQuestionDTO.setSubjectId(recommendCardQuestionBean.getSubjectId());
            subjectRecommendQuestionDTO.setCardId(recommendCardQuestionBean.getCardId());
            return subjectRecommendQuestionDTO;
        }).collect(Collectors.toList());
    }

    @Override
    public void saveSubjectRecommendQuestion(List<SubjectRecommendQuestionConfigDTO> subjectRecommendQuestionDTOList, UserAuthority userAuthority) {
        // The finally block queues the metric task even when mapping or saving throws, and the
        // exception still reaches the caller.
        try {
            List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigBeans = subjectRecommendQuestionDTOList.stream().map(s -> {
                RecommendCardQuestionConfigBean recommendCardQuestionBean = new RecommendCardQuestionConfigBean();
                recommendCardQuestionBean.setSubjectId(s.getSubjectId());
                recommendCardQuestionBean.setCardId(s.getCardId());
                // Each question string becomes a simple sentence bound to the DTO's subject id and
                // marked not editable.
                List<QuerySentence> querySentenceList = s.getQuestionList().stream().map(query -> {
                    QuerySentence simpleSentence = QuerySentence.createSimpleSentence(query, s.getSubjectId());
                    simpleSentence.setEditable(false);
                    return simpleSentence;
                }).collect(Collectors.toList());
                recommendCardQuestionBean.setQuestionList(querySentenceList);
                return recommendCardQuestionBean;
            }).collect(Collectors.toList());
            homePageConfigRepo.saveRecommendCardQuestions(recommendCardQuestionConfigBeans);
        } finally {
            // 提交指标
            asyncCommitHomePageConfigMetric(subjectRecommendQuestionDTOList, userAuthority);
        }

    }

    /**
     * Runs on the metric thread pool, so the caller does not wait for it. The cards are read when
     * the task runs, so the metric reflects the cards at that moment, not at call time.
     */
    private void asyncCommitHomePageConfigMetric(List<SubjectRecommendQuestionConfigDTO> subjectRecommendQuestionDTOList, UserAuthority userAuthority) {
        metricService.getMetricTreadPool().execute(() -> {
            List<RecommendCardBean> recommendCardsOrderByIndexDesc = homePageConfigRepo.getRecommendCardsOrderByIndexDesc();
            // The counts cover every card, not only those in the input. For example, cards "Sales"
            // and "Stock" give 2 and "Sales;Stock".
            int categoryNum = recommendCardsOrderByIndexDesc.size();
            String categoryName = recommendCardsOrderByIndexDesc.stream().map(RecommendCardBean::getName).collect(Collectors.joining(";"));
            JSONArray jsonArray = new JSONArray();
            // Input is grouped by subject id, then by card id, to build text such as
            // [{"s1":[{"Sales":5}]}]. A null subject or card id makes groupingBy throw inside the
            // task.
            Map<String, List<SubjectRecommendQuestionConfigDTO>> dtoGroupBySubjectId = subjectRecommendQuestionDTOList.stream().collect(Collectors.groupingBy(SubjectRecommendQuestionConfigDTO::getSubjectId));
            for (Map.Entry<String, List<SubjectRecommendQuestionConfigDTO>> subjectIdDTOEntry : dtoGroupBySubjectId.entrySet()) {
                String subjectId = subjectIdDTOEntry.getKey();
                JSONArray cardArray = new JSONArray();
                List<SubjectRecommendQuestionConfigDTO> subjectRecommendQuestionConfigDTOS = subjectIdDTOEntry.getValue();
                Map<String, List<SubjectRecommendQuestionConfigDTO>> dtoGroupBySubjectIdAndCardId = subjectRecommendQuestionConfigDTOS.stream().collect(Collectors.groupingBy(SubjectRecommendQuestionConfigDTO::getCardId));
                for (Map.Entry<String, List<SubjectRecommendQuestionConfigDTO>> cardIdDTOEntry : dtoGroupBySubjectIdAndCardId.entrySet()) {
                    // The card name is found by a linear search over the cards. A card id with no
                    // matching card is skipped, but its subject still appears, with a possibly
                    // empty array.
                    Optional<RecommendCardBean> recommendCardBeanOptional = recommendCardsOrderByIndexDesc.stream().filter(card -> cardIdDTOEntry.getKey().equals(card.getId())).findFirst();
                    if (recommendCardBeanOptional.isPresent()) {
                        RecommendCardBean recommendCardBean = recommendCardBeanOptional.get();
                        String cardBeanName = recommendCardBean.getName();
                        JSONObject cardJsonObject = new JSONObject();
                        // This sums the question counts of all DTOs that share the subject and
                        // card. For example, lists of 3 and 2 questions give 5.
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
            // The user name is read inside the task, from the UserAuthority captured at call time.
            metricService.commitRecommendCardMetric(categoryNum, categoryName, recQryNum, userAuthority.getUserName());
        });
    }

    @Override
    public void deleteSubjectRecommendQuestion(String subjectId) {
        // Removes every recommend question config stored for the given subject id.
        homePageConfigRepo.deleteRecommendCardQuestions(subjectId);


    }

    @Override
    public List<ConfigSubjectDTO> getRecommendQuestionSubjectIds(UserAuthority userAuthority) {
        // Only subjects that have stored recommend question configs are passed on, converted to a
        // list, with the user's authority.
        Set<String> subjectIds = homePageConfigRepo.getSubjectIds();
        return conversationConfigService.getConfigSubjectDTOS(userAuthority, new ArrayList<>(subjectIds));
    }
}
