package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;

import java.util.List;
import java.util.Map;

/**
 * Preload config and refresh for subjects and dashboards. The isSaving and isRefreshing checks let
 * callers see whether a save or refresh is already running before starting another.
 * isRefreshingSubject takes the subject id with its version, not the plain subject id.
 */
public interface PreloadService {

    /**
     * 获取启用的数据集配置
     */
    PreloadConfigDTO getSubjectPreLoadConfig(UserAuthority userAuthority);

    /**
     * One page of subjects for the user, with paging set by page and count and the names filtered
     * by keyword. The result is a map, so its keys are set by the implementation.
     */
    Map<String, Object> getSubjects(UserAuthority userAuthority, int page, int count, String keyword);

    /**
     * Ids of the subjects the user is authorized for, with no paging. getAuthorizedSubjectNames
     * returns names for the same authority.
     */
    List<String> getAuthorizedSubjects(UserAuthority userAuthority);

    /**
     * 获取当前业务包下已经配置的预加载字段，若未配置则由前端自动指定为此刻的全部字段。
     * 换句话来说，预加载字段的配置和业务包tag关联的字段是正交的概念。
     * 如果由于业务包配置修复造成tag和预加载字段不一致，则由提示信息告诉用户当前业务包已更新，需要重新配置。
     *
     * @param subjectId
     */
    List<PreLoadFieldConfigDTO> getPreLoadFieldConfigDTOs(String subjectId);

    /**
     * 保存业务包相关预加载配置
     *
     * @param preLoadConfigDTO
     * @param userAuthority
     */
    PreloadResultDTO saveSubjectPreloadConfig(PreloadConfigDTO preLoadConfigDTO, UserAuthority userAuthority);

    /**
     * 刷新单个业务包
     *
     * @param subjectId
     */
    PreloadResultDTO refreshSubject(String subjectId);

    /**
     * 刷新全部业务包
     */
    PreloadResultDTO refreshAllSubjects();

    /**
     * 刷新全部看板
     */
    void refreshAllDashboards();

    /**
     * 判断是否在保存预加载配置中
     */
    boolean isSavingPreloadConfig();

    /**
     * 判断是否在预加载某个业务包
     * @param subjectId
     */
    boolean isRefreshingSubject(String subjectId);

    /**
     * 判断是否在预加载所有业务包
     */
    boolean isRefreshingAllSubjects();

    /**
     * 根据用户权限获取业务包名称列表
     *
     * @param userAuthority
     */
    List<SubjectNameBean> getAuthorizedSubjectNames(UserAuthority userAuthority);

    /**
     * 获取已设置预加载的业务包
     */
    List<String> getPreloadSubjects();

    /**
     * 取消所有业务包的字段模糊匹配
     */
    void closeAllSubjectFieldFuzzyMatch();

    /**
     * 自动生成业务包数据集描述
     *
     * @param subjectId
     * @param originDesc
     */
    String autoGenerateSubjectDesc(String subjectId, String originDesc);
}
