package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.conversation.dto.SubjectPreloadConfigDTO;

import java.util.List;
import java.util.Map;

/**
 * 主题预加载服务
 * 提供主题预加载配置的获取、保存和刷新功能
 *
 */
public interface SubjectPreloadService {

    /**
     * 获取主题预加载配置
     *
     * @return 主题预加载配置
     */
    SubjectPreloadConfigDTO getSubjectPreLoadConfig(UserAuthority userAuthority);

    /**
     * 获取主题的预加载信息列表
     *
     * @param userAuthority 查询用户权限
     * @param page      页码
     * @param count         每页数量
     * @param keyword     搜索关键字
     * @return 主题列表
     */
    Map<String, Object> getSubjects(UserAuthority userAuthority, int page, int count, String keyword);

    /**
     * 获取用户权限内的主题预加载信息列表
     *
     * @param userAuthority
     * @return
     */
    List<String> getAuthorizedSubjects(UserAuthority userAuthority);

    /**
     * 保存主题预加载配置
     *
     * @param preLoadConfig 预加载配置
     */
    void saveSubjectPreloadConfig(SubjectPreloadConfigDTO preLoadConfig, UserAuthority userAuthority);

    /**
     * Refreshes preload data for one subject.
     */
    void refreshSubject(String subjectId);

    /**
     * Refreshes preload data for every subject.
     */
    void refreshAllSubjects();

    /**
     * Status checks for the save and refresh operations above, so callers can see whether one is
     * still running.
     */
    boolean isSavingPreloadConfig();

    boolean isRefreshingSubject(String subjectId);

    boolean isRefreshingAllSubjects();

    /**
     * Names of the subjects this user is authorized to see.
     */
    List<SubjectNameBean> getAuthorizedSubjectNames(UserAuthority userAuthority);

    /**
     * 数据集解绑，批量关闭所有模糊匹配等配置
     */
    void closeAllSubjectFieldFuzzyMatch();
}
