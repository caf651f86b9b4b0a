/*
 * Declares subject preload configuration calls. They read and save a SubjectPreloadConfigDTO, list
 * subjects by page and refresh one or all subjects. Three boolean checks cover saving, refreshing
 * one subject and refreshing all subjects.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;
import com.solberix.plugin.conversation.dto.preload.SubjectPreloadConfigDTO;

import java.util.List;
import java.util.Map;

public interface SubjectPreloadService {

    SubjectPreloadConfigDTO getSubjectPreLoadConfig(UserAuthority userAuthority);

    /**
     * Pages by page number and count with a keyword and returns a Map keyed by String.
     */
    Map<String, Object> getSubjects(UserAuthority userAuthority, int page, int count, String keyword);

    List<String> getAuthorizedSubjects(UserAuthority userAuthority);

    List<PreLoadFieldConfigDTO> getPreLoadFieldConfigDTOs(String subjectId);

    /**
     * saveSubjectPreloadConfig, refreshSubject and refreshAllSubjects all return PreloadResultDTO.
     */
    PreloadResultDTO saveSubjectPreloadConfig(SubjectPreloadConfigDTO config, UserAuthority userAuthority);

    PreloadResultDTO refreshSubject(String subjectId);

    PreloadResultDTO refreshAllSubjects();

    boolean isSavingPreloadConfig();

    boolean isRefreshingSubject(String subjectId);

    boolean isRefreshingAllSubjects();

    List<SubjectNameBean> getAuthorizedSubjectNames(UserAuthority userAuthority);

    List<String> getPreloadSubjects();

    void closeAllSubjectFieldFuzzyMatch();

    /**
     * Takes the subject id and its current description and returns a String.
     */
    String autoGenerateSubjectDesc(String subjectId, String originDesc);
}
