package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.card.RecommendCardBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionConfigBean;

import java.util.List;
import java.util.Set;

public interface HomePageConfigRepo {

    /**
     * The order is part of the method's contract: cards come back by index, highest first.
     */
    List<RecommendCardBean> getRecommendCardsOrderByIndexDesc();

    void saveAllRecommendCard(List<RecommendCardBean> recommendCardBeans);

    /**
     * Takes a list of subject ids, so one call covers many subjects.
     */
    List<RecommendCardQuestionConfigBean> getRecommendCardQuestionConfigs(List<String> subjectIds);

    List<RecommendCardQuestionBean> getRecommendCardQuestions(List<String> subjectIds);

    void saveRecommendCardQuestions(List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigBeans);

    /**
     * Takes a single subject id, while the lookups above take lists.
     */
    void deleteRecommendCardQuestions(String subjectId);

    Set<String> getSubjectIds();

}
