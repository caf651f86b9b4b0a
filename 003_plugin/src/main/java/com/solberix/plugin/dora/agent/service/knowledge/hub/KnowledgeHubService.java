/*
 * Declares the service layer over knowledge spaces, their business rules and their files. Each
 * kind has bean-level methods that mirror the provider contract, plus DTO-level methods for
 * listing, detail, creation and update. Creating or updating a space or a rule returns a DTO.
 */
package com.solberix.plugin.dora.agent.service.knowledge.hub;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.KnowledegeBaseRuleBean;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseFileBean;
import com.solberix.plugin.dora.agent.service.dto.BusinessRuleDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubFileDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubFileDownloadDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubFileTextDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubSpaceDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubTokenSummaryDTO;

import java.util.List;
import java.util.Locale;

public interface KnowledgeHubService {
    List<KnowledgeBaseBean> getSpaces();

    KnowledgeBaseBean getSpace(String spaceId);

    List<KnowledgeHubSpaceDTO> getSpaceDTOs();

    KnowledgeHubSpaceDTO getSpaceDetail(String spaceId);

    KnowledgeHubSpaceDTO createSpace(KnowledgeHubSpaceDTO request);

    KnowledgeHubSpaceDTO updateSpace(KnowledgeHubSpaceDTO request);

    void saveSpace(KnowledgeBaseBean bean);

    void removeSpace(String spaceId);

    List<KnowledegeBaseRuleBean> getRules(String spaceId);

    List<BusinessRuleDTO> getRuleDTOs(String spaceId);

    /**
     * Creating or updating a rule takes the owning space id separately from the DTO, along with a
     * locale. The file text, file creation and download methods also take a locale.
     */
    BusinessRuleDTO createRule(String spaceId, BusinessRuleDTO dto, Locale locale);

    BusinessRuleDTO updateRule(String spaceId, BusinessRuleDTO dto, Locale locale);

    void saveRule(KnowledegeBaseRuleBean bean);

    void removeRule(String ruleId);

    List<KnowledgeBaseFileBean> getFiles(String spaceId);

    List<KnowledgeHubFileDTO> getFileDTOs(String spaceId);

    /**
     * File text and download are addressed by both the space id and the file id, unlike the
     * bean-level removeFile(String) below.
     */
    KnowledgeHubFileTextDTO getFileText(String spaceId, String fileId, Locale locale);

    /**
     * Takes only a space id, so the summary covers one space as a whole.
     */
    KnowledgeHubTokenSummaryDTO getTokenSummary(String spaceId);

    /**
     * Adds the files of all listed attachment ids to the space in one call. This is the only method
     * here that takes a userAuthority.
     */
    List<KnowledgeHubFileDTO> createFiles(String spaceId, List<String> attachmentIds, UserAuthority userAuthority, Locale locale);

    KnowledgeHubFileDownloadDTO prepareFileDownload(String spaceId, String fileId, Locale locale);

    void saveFile(KnowledgeBaseFileBean bean);

    void removeFile(String fileId);

    /**
     * An overload of removeFile that also takes the space id; the single-argument form above takes
     * only the file id.
     */
    void removeFile(String spaceId, String fileId);
}
