/*
 * Reads and saves home-page settings: the corporate style for the home page and for the dashboard
 * module, custom recommend cards, and recommended questions kept per subject and for dashboards.
 * The style and card methods take no user authority. Both question saves and the subject listing
 * take one.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.ConfigSubjectDTO;
import com.solberix.plugin.conversation.dto.home.CorporateStyleDTO;
import com.solberix.plugin.conversation.dto.home.CustomRecommendCardDTO;
import com.solberix.plugin.conversation.dto.home.DashboardRecommendQuestionConfigDTO;
import com.solberix.plugin.conversation.dto.home.RecommendQuestionConfigDTO;

import java.util.List;

/**
 * 实现mconfig配置的服务类
 */
public interface HomePageCustomConfigService {

    /**
     * 生成企业风格
     */
    CorporateStyleDTO getCorporateStyle();

    /**
     * Writes back the same DTO type that getCorporateStyle returns.
     */
    void saveCorporateStyle(CorporateStyleDTO corporateStyleDTO);

    /**
     * 生成仪表盘模块的企业风格
     */
    CorporateStyleDTO getDashboardCorporateStyle();

    /**
     * Dashboard counterpart of saveCorporateStyle, using the same DTO type.
     */
    void saveDashboardCorporateStyle(CorporateStyleDTO corporateStyleDTO);
    /**
     * 生成自定义推荐卡片
     */
    List<CustomRecommendCardDTO> getCustomRecommendCards();

    /**
     * Takes the whole list of cards, the same type that getCustomRecommendCards returns.
     */
    void saveAllCustomRecommendCard(List<CustomRecommendCardDTO> customRecommendCardDTOs);

    /**
     * 生成基于业务包推荐问题
     * @param subjectIds
     */
    List<RecommendQuestionConfigDTO> getSubjectRecommendQuestions(List<String> subjectIds);

    List<DashboardRecommendQuestionConfigDTO> getDashboardRecommendQuestions();
    /**
     * 保存基业务包下的推荐问题配置
     * @param questions
     */
    void saveSubjectRecommendQuestion(List<RecommendQuestionConfigDTO> questions, UserAuthority userAuthority);

    void saveDashboardRecommendQuestion(List<DashboardRecommendQuestionConfigDTO> recommendQuestionConfigDTOS, UserAuthority userAuthority);

    /**
     * Deletes by subject id alone. Unlike the save, it takes no user authority.
     */
    void deleteSubjectRecommendQuestion(String subjectId);

    List<ConfigSubjectDTO> getRecommendQuestionSubjectIds(UserAuthority userAuthority);
}
