/*
 * Declares the knowledge hub service contract in three areas: spaces, rules and files. Each area
 * is offered both as raw beans and as DTOs. A set of managed methods mirrors the space, rule and
 * file operations but also takes a UserAuthority, which the unmanaged forms do not receive. Rule
 * and file listing and creation name the owning knowledge space id, and several methods take a
 * Locale.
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
    // --- Spaces ---
    List<KnowledgeBaseBean> getSpaces();

    KnowledgeBaseBean getSpace(String id);

    List<KnowledgeHubSpaceDTO> getSpaceDTOs();

    KnowledgeHubSpaceDTO getSpaceDetail(String id);

    KnowledgeHubSpaceDTO createSpace(KnowledgeHubSpaceDTO request);

    KnowledgeHubSpaceDTO updateSpace(KnowledgeHubSpaceDTO request);

    /**
     * Bean-level save, separate from the DTO-based createSpace and updateSpace above.
     */
    void saveSpace(KnowledgeBaseBean bean);

    void removeSpace(String id);

    /**
     * Scope is a plain string here, like the scope argument of
     * KnowledgeHubManagedService.queryKnowledgeSpacesByScope.
     */
    List<KnowledgeHubSpaceDTO> getSpaceDTOsByScope(String scope, UserAuthority userAuthority);

    KnowledgeHubSpaceDTO createManagedSpace(KnowledgeHubSpaceDTO request, UserAuthority userAuthority);

    KnowledgeHubSpaceDTO updateManagedSpace(KnowledgeHubSpaceDTO request, UserAuthority userAuthority);

    void deleteManagedSpace(String id, UserAuthority userAuthority);

    // --- Rules ---
    List<KnowledegeBaseRuleBean> getRules(String knowledgeSpaceId);

    List<BusinessRuleDTO> getRuleDTOs(String knowledgeSpaceId);

    /**
     * The owning space id is a separate argument from the rule DTO, and the same holds for
     * updateRule.
     */
    BusinessRuleDTO createRule(String knowledgeSpaceId, BusinessRuleDTO dto, Locale locale);

    BusinessRuleDTO updateRule(String knowledgeSpaceId, BusinessRuleDTO dto, Locale locale);

    /**
     * saveRule and removeRule take a bean or a bare id with no space id, unlike the rule methods
     * above.
     */
    void saveRule(KnowledegeBaseRuleBean bean);

    void removeRule(String id);

    // --- Files ---
    List<KnowledgeBaseFileBean> getFiles(String knowledgeSpaceId);

    List<KnowledgeHubFileDTO> getFileDTOs(String knowledgeSpaceId);

    KnowledgeHubFileTextDTO getFileText(String knowledgeSpaceId, String fileId, Locale locale);

    KnowledgeHubTokenSummaryDTO getTokenSummary(String knowledgeSpaceId);

    /**
     * One call takes several attachment ids and returns a list of file DTOs.
     */
    List<KnowledgeHubFileDTO> createFiles(String knowledgeSpaceId, List<String> attachmentIds, UserAuthority userAuthority, Locale locale);

    KnowledgeHubFileDownloadDTO prepareFileDownload(String knowledgeSpaceId, String fileId, Locale locale);

    void saveFile(KnowledgeBaseFileBean bean);

    /**
     * Two removal overloads: this one takes the file id alone, and the next also names the space.
     */
    void removeFile(String id);

    void removeFile(String knowledgeSpaceId, String fileId);

    // --- Managed operations ---
    KnowledgeHubSpaceDTO getManagedSpaceDetail(String knowledgeSpaceId, UserAuthority userAuthority);

    /**
     * Each managed method matches an unmanaged one above but also receives the caller's
     * UserAuthority.
     */
    KnowledgeHubTokenSummaryDTO getManagedTokenSummary(String knowledgeSpaceId, UserAuthority userAuthority);

    List<BusinessRuleDTO> getManagedRuleDTOs(String knowledgeSpaceId, UserAuthority userAuthority);

    BusinessRuleDTO createManagedRule(String knowledgeSpaceId, BusinessRuleDTO dto, UserAuthority userAuthority, Locale locale);

    BusinessRuleDTO updateManagedRule(String knowledgeSpaceId, BusinessRuleDTO dto, UserAuthority userAuthority, Locale locale);

    /**
     * Unlike the other managed rule methods, deletion takes only the rule id and no space id.
     */
    void deleteManagedRule(String ruleId, UserAuthority userAuthority);

    List<KnowledgeHubFileDTO> getManagedFileDTOs(String knowledgeSpaceId, UserAuthority userAuthority);

    KnowledgeHubFileTextDTO getManagedFileText(String knowledgeSpaceId, String fileId, UserAuthority userAuthority, Locale locale);

    KnowledgeHubFileDownloadDTO prepareManagedFileDownload(String knowledgeSpaceId, String fileId, UserAuthority userAuthority, Locale locale);

    List<KnowledgeHubFileDTO> createManagedFiles(String knowledgeSpaceId, List<String> attachmentIds, UserAuthority userAuthority, Locale locale);

    void deleteManagedFile(String knowledgeSpaceId, String fileId, UserAuthority userAuthority);

    /**
     * Takes no scope argument. Compare queryAvailableKnowledgeSpaces in
     * KnowledgeHubManagedService, which merges the public and self scopes.
     */
    List<KnowledgeHubSpaceDTO> getAvailableSpaceDTOs(UserAuthority userAuthority);
}
