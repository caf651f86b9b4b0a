package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.ConfigSubjectDTO;
import com.solberix.plugin.conversation.dto.home.CorporateStyleDTO;
import com.solberix.plugin.conversation.dto.home.CustomRecommendCardDTO;
import com.solberix.plugin.conversation.dto.home.SubjectRecommendQuestionConfigDTO;

import java.util.List;

/**
 * 主页面自定义配置服务接口
 * 提供问数主页面相关配置的管理功能，包括企业形象、自定义卡片、推荐问题等
 *
 */
public interface HomePageCustomConfigService {

    /**
     * 获取企业形象信息
     * 
     * @return 企业形象数据传输对象
     */
    CorporateStyleDTO getCorporateStyle();

    /**
     * 保存企业形象信息
     * 
     * @param corporateStyleDTO 要保存的企业形象数据
     */
    void saveCorporateStyle(CorporateStyleDTO corporateStyleDTO);

    /**
     * 获取所有自定义推荐卡片
     * 
     * @return 自定义推荐卡片列表
     */
    List<CustomRecommendCardDTO> getCustomRecommendCards();

    /**
     * 保存所有自定义推荐卡片
     * 
     * @param customRecommendCardDTOs 要保存的自定义推荐卡片列表
     */
    void saveAllCustomRecommendCard(List<CustomRecommendCardDTO> customRecommendCardDTOs);

    /**
     * 根据主题ID获取推荐问题配置
     * 
     * @param subjectIdList 主题ID列表
     * @return 推荐问题配置列表
     */
    List<SubjectRecommendQuestionConfigDTO> getSubjectRecommendQuestions(List<String> subjectIdList);

    /**
     * 保存主题推荐问题配置
     * 
     * @param subjectRecommendQuestionConfigDTOList 推荐问题配置列表
     * @param userAuthority 用户权限信息
     */
    void saveSubjectRecommendQuestion(List<SubjectRecommendQuestionConfigDTO> subjectRecommendQuestionConfigDTOList, UserAuthority userAuthority);

    /**
     * 删除主题推荐问题配置
     * 
     * @param subjectId 主题ID
     */
    void deleteSubjectRecommendQuestion(String subjectId);

    /**
     * 获取有推荐问题配置的主题ID列表
     * 
     * @param userAuthority 用户权限信息
     * @return 配置列表
     */
    List<ConfigSubjectDTO> getRecommendQuestionSubjectIds(UserAuthority userAuthority);
}
