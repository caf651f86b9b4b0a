package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;
import com.solberix.plugin.dora.agent.bean.datacenter.subject.SubjectPreloadConfigBean;

import java.util.List;

/**
 * 分析主题管理服务接口
 * <p>
 * 用于管理主题域的预加载配置与预加载任务执行
 */
public interface SubjectManageService {

    /**
     * 获取主题域预加载配置
     *
     * @return 预加载配置
     */
    SubjectPreloadConfigBean getSubjectPreloadConfig();

    /**
     * 更新主题域预加载配置
     *
     * @param config 预加载配置
     */
    void updateSubjectPreloadConfig(SubjectPreloadConfigBean config);

    /**
     * 保存字段配置并立即预加载
     *
     * @param subjectId         主题域ID
     * @param preLoadFieldConfig 字段配置
     * @param userAuthority              用户认证信息
     */
    void saveSubjectFieldConfigAndRefresh(String subjectId, PreLoadFieldConfigDTO preLoadFieldConfig, UserAuthority userAuthority);
    /**
     * 获取某主题域的预加载字段配置
     */
    List<PreLoadFieldConfigDTO> getSubjectFieldConfigs(String subjectId);
    /**
     * 手动执行全量的主题域预加载
     */
    PreloadResultDTO refreshAllSubjects();
}
