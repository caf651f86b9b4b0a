/*
 * Persists the home page's recommend cards and the questions shown on them. Cards are saved as a
 * list and read back ordered by index, descending. Card questions are kept per subject, with a
 * separate save path for dashboard questions and a lookup by chat type for configurations that
 * have no subject.
 */
package com.solberix.plugin.conversation.repository;

import com.solberix.plugin.conversation.bean.card.RecommendCardBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionBean;
import com.solberix.plugin.conversation.bean.card.RecommendCardQuestionConfigBean;
import com.solberix.plugin.conversation.type.ChatType;

import java.util.List;
import java.util.Set;

public interface HomePageConfigRepo {
    /**
     * 获取所有按照index 倒序排序好的
     */
    List<RecommendCardBean> getRecommendCardsOrderByIndexDesc();

    /**
     * 保存所有推荐卡片
     */
    void saveAllRecommendCard(List<RecommendCardBean> recommendCardBeans);

    /**
     * 根据主题id返回所有
     */
    List<RecommendCardQuestionConfigBean> getRecommendCardQuestionConfigs(List<String> subjectIds);

    /**
     * For configurations not bound to any subject; `chatType` picks which kind is returned.
     */
    List<RecommendCardQuestionConfigBean> getRecommendCardQuestionConfigsWithoutSubjectId(ChatType chatType);

    /**
     * 根据主题ids获取所有的卡片问题
     */
    List<RecommendCardQuestionBean> getRecommendCardQuestions(List<String> subjectIds);


    /**
     * 保存卡片问题
     */
    void saveRecommendCardQuestions(List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigs);

    /**
     * 保存仪表板卡片问题
     */
    void saveDashboardRecommendCardQuestions(List<RecommendCardQuestionConfigBean> recommendCardQuestionConfigs);

    /**
     * 根据主题id删除卡片问题
     */
    void deleteRecommendCardQuestions(String subjectId);

    /**
     * Returned as a set, so each subject id appears once.
     */
    Set<String> getSubjectIds();
}
