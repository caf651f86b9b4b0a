package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;

import java.util.List;
import java.util.Map;

/**
 * Online Conversation Subject Preload Service
 */
public interface PreloadService {

    /**
     * 获取预热配置信息
     */
    PreloadConfigDTO getSubjectPreLoadConfig(UserAuthority userAuthority);

    /**
     * 分页查询有权限主题信息
     */
    Map<String, Object> getSubjects(UserAuthority userAuthority, int currentPage, int count, String keyword);

    /**
     * 根据权限查询有权限的主题
     */
    List<String> getAuthorizedSubjects(UserAuthority userAuthority);

    /**
     *
     * @param subjectId:
     * @return 返回subjectSchema新增的字段DTO
     */
    List<PreLoadFieldConfigDTO> getPreLoadFieldConfigDTOs(String subjectId);

    /**
     * 保存预热配置
     *
     */
    PreloadResultDTO saveSubjectPreloadConfig(PreloadConfigDTO preloadConfigDTO, UserAuthority userAuthority);

    /**
     * 刷新单个主题
     */
    PreloadResultDTO refreshSubject(String subjectId);

    /**
     * 刷新所有主题
     */
    PreloadResultDTO refreshAllSubjects();

    /**
     * 刷新所有仪表板
     */
    PreloadResultDTO refreshAllDashboards();

    /**
     * 判断是否正在保存预热配置
     */
    boolean isSavingPreloadConfig();

    /**
     * 判断指定主题是否正在预热
     */
    boolean isRefreshingSubject(String subjectId);

    /**
     * 判断是否正在刷新数据
     */
    boolean isRefreshingAllSubjects();


    /**
     * 根据权限查询有权限的主题Id, 名称
     *
     * @param userAuthority
     */
    List<SubjectNameBean> getAuthorizedSubjectNames(UserAuthority userAuthority);

    /**
     * 获取所有预热配置的subjects
     */
    List<String> getPreloadSubjects();

    /**
     * 关闭所有主题字段模糊匹配
     */
    void closeAllSubjectFieldFuzzyMatch();

    /**
     * 自动生成主题描述
     */
    String autoGenerateSubjectDesc(String subjectId, String originDesc);
}
