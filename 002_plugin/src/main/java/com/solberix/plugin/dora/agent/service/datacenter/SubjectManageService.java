/*
 * Declares how subject preload configuration is read and updated, either in the default form or
 * for a DoraResourceScope. It also covers saving a subject field configuration together with a
 * refresh, listing a subject's field configurations, and refreshing all subjects or dashboards,
 * each refresh returning a PreloadResultDTO.
 */
package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;
import com.solberix.plugin.dora.agent.bean.datacenter.subject.SubjectPreloadConfigBean;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;

import java.util.List;

public interface SubjectManageService {

    SubjectPreloadConfigBean getSubjectPreloadConfig();

    /**
     * Scoped variant of the configuration lookup above.
     */
    SubjectPreloadConfigBean getSubjectPreloadConfig(DoraResourceScope resourceScope);

    void updateSubjectPreloadConfig(SubjectPreloadConfigBean config);

    void updateSubjectPreloadConfig(SubjectPreloadConfigBean config, DoraResourceScope resourceScope);

    /**
     * Saves a field configuration of the subject and refreshes the subject.
     */
    void saveSubjectFieldConfigAndRefresh(String subjectId, PreLoadFieldConfigDTO fieldConfig,
                                          UserAuthority userAuthority);

    List<PreLoadFieldConfigDTO> getSubjectFieldConfigs(String subjectId);

    /**
     * Refresh that works without a scope argument; the overload below takes a DoraResourceScope.
     */
    PreloadResultDTO refreshAllSubjects();

    PreloadResultDTO refreshAllSubjects(DoraResourceScope resourceScope);

    PreloadResultDTO refreshAllDashboards();

    PreloadResultDTO refreshAllDashboards(DoraResourceScope resourceScope);
}
