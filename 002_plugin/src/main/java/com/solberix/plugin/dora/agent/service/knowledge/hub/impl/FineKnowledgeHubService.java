/*
 * Manages knowledge spaces, their business rules and their uploaded files. Storage goes through
 * the provider, while scoped queries and permission checks go through the managed service. Most
 * managed variants first check a read, edit or delete permission for the space and then call their
 * plain counterparts. Rules and files share one budget per space of estimated tokens, counted from
 * rule instructions and from each file's stored or estimated count. An upload extracts text from
 * every attachment and checks the budget before any file is saved; if anything fails, it undoes
 * the saved relations and removes the attachments the space did not already use.
 */
package com.solberix.plugin.dora.agent.service.knowledge.hub.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.KnowledegeBaseRuleBean;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseFileBean;
import com.solberix.plugin.dora.agent.service.dto.BusinessRuleDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubFileDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubFileDownloadDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubFileTextDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubSpaceDTO;
import com.solberix.plugin.dora.agent.service.dto.KnowledgeHubTokenSummaryDTO;
import com.solberix.plugin.dora.agent.service.knowledge.KnowledgeBaseRuleService;
import com.solberix.plugin.dora.agent.service.knowledge.KnowledgeTokenLimitException;
import com.solberix.plugin.dora.agent.service.knowledge.file.KnowledgeFileParseException;
import com.solberix.plugin.dora.agent.service.knowledge.file.KnowledgeFileTextExtractor;
import com.solberix.plugin.dora.agent.service.knowledge.file.KnowledgeTextStatsEstimator;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubManagedService;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubProvider;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubService;
import com.solberix.plugin.dora.agent.service.knowledge.impl.FineKnowledgeBaseRuleService;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.cache.Attachment;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.web.AttachmentHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * 默认知识中心服务实现
 */
@AutoBind
public class FineKnowledgeHubService implements KnowledgeHubService {

    /**
     * Compared by exact equality in resolveMessage against an extractor exception's message, which
     * is then replaced with localized text; any other message is shown as it is.
     */
    private static final String TOO_LARGE_MESSAGE = "Knowledge file is too large";
    private static final String ENCRYPTED_PDF_MESSAGE = "Encrypted PDF is not supported";
    /**
     * Inclusive cap on the combined estimated tokens of all rule instructions and files in one
     * space; a request that would push the total above it fails with KnowledgeTokenLimitException.
     */
    private static final int MAX_KNOWLEDGE_SPACE_TOKEN_COUNT = 4000;

    private final KnowledgeHubProvider provider;
    private final KnowledgeFileTextExtractor knowledgeFileTextExtractor;
    private final KnowledgeHubManagedService managedService;

    /**
     * This is a field initializer, so it is resolved from ConversationContext for both
     * constructors, including the package-private one that receives its other collaborators as
     * arguments.
     */
    private final KnowledgeBaseRuleService knowledgeBaseRuleService = ConversationContext.getBean(FineKnowledgeBaseRuleService.class);

    /**
     * Resolves the concrete provider, extractor and managed service from ConversationContext and
     * hands them to the package-private constructor.
     */
    public FineKnowledgeHubService() {
        this(
                ConversationContext.getBean(FineKnowledgeHubProvider.class),
                ConversationContext.getBean(KnowledgeFileTextExtractor.class),
                ConversationContext.getBean(FineKnowledgeHubManagedService.class)
        );
    }

    /**
     * Takes the three collaborators directly, so callers inside the package can supply their own;
     * the rule service is still looked up in the field initializer.
     */
    FineKnowledgeHubService(KnowledgeHubProvider provider,
                            KnowledgeFileTextExtractor knowledgeFileTextExtractor,
                            KnowledgeHubManagedService managedService) {
        this.provider = provider;
        this.knowledgeFileTextExtractor = knowledgeFileTextExtractor;
        this.managedService = managedService;
    }

    @Override
    public List<KnowledgeBaseBean> getSpaces() {
        return provider.getAllSpaces();
    }

    @Override
    public KnowledgeBaseBean getSpace(String id) {
        return provider.getSpace(id);
    }

    @Override
    public List<KnowledgeHubSpaceDTO> getSpaceDTOs() {
        return getSpaces().stream().map(KnowledgeHubSpaceDTO::fromBean).collect(Collectors.toList());
    }

    @Override
    public KnowledgeHubSpaceDTO getSpaceDetail(String id) {
        // Unlike getSpace, which passes a null through, this method throws if the space is missing
        // before it builds the DTO with its file list.
        KnowledgeBaseBean bean = getSpace(id);
        if (bean == null) {
            throw new IllegalArgumentException("Knowledge hub space not found: " + id);
        }
        KnowledgeHubSpaceDTO dto = KnowledgeHubSpaceDTO.fromBean(bean);
        // 填充文件列表
        dto.setFiles(getFileDTOs(bean.getId()));
        return dto;
    }

    @Override
    public KnowledgeHubSpaceDTO createSpace(KnowledgeHubSpaceDTO request) {
        validateSpaceRequest(request);
        // A missing id is generated here, and the same request object, now carrying that id, is
        // returned to the caller.
        if (StringUtils.isEmpty(request.getId())) {
            request.setId(UUID.randomUUID().toString());
        }
        saveSpace(request.toBean());
        return request;
    }

    @Override
    public KnowledgeHubSpaceDTO updateSpace(KnowledgeHubSpaceDTO request) {
        validateSpaceRequest(request);
        // No id is generated on update; an empty id is rejected before anything is saved.
        if (StringUtils.isEmpty(request.getId())) {
            throw new IllegalArgumentException("Space id cannot be empty");
        }
        saveSpace(request.toBean());
        return request;
    }

    @Override
    public void saveSpace(KnowledgeBaseBean bean) {
        provider.saveSpace(bean);
    }

    @Override
    public void removeSpace(String id) {
        provider.removeSpace(id);
    }

    @Override
    public List<KnowledgeHubSpaceDTO> getSpaceDTOsByScope(String scope, UserAuthority userAuthority) {
        return managedService.queryKnowledgeSpacesByScope(scope, userAuthority).stream()
                .map(KnowledgeHubSpaceDTO::fromBean)
                .collect(Collectors.toList());
    }

    @Override
    public KnowledgeHubSpaceDTO createManagedSpace(KnowledgeHubSpaceDTO request, UserAuthority userAuthority) {
        validateSpaceRequest(request);
        // Scope is required because findManagedSpaceDto looks up the new space among the spaces of
        // that scope to build the returned DTO.
        if (StringUtils.isEmpty(request.getScope())) {
            throw new IllegalArgumentException("Knowledge space scope cannot be empty");
        }
        String id = managedService.createManagedKnowledgeSpace(request.toBean(), userAuthority);
        return findManagedSpaceDto(id, request.getScope(), userAuthority);
    }

    @Override
    public KnowledgeHubSpaceDTO updateManagedSpace(KnowledgeHubSpaceDTO request, UserAuthority userAuthority) {
        validateSpaceRequest(request);
        if (StringUtils.isEmpty(request.getId())) {
            throw new IllegalArgumentException("Space id cannot be empty");
        }
        // The stored space must exist, and its stored scope, not the one in the request, is used
        // to find the updated space afterwards.
        KnowledgeBaseBean existing = provider.getSpace(request.getId());
        if (existing == null) {
            throw new IllegalArgumentException("Knowledge hub space not found: " + request.getId());
        }
        managedService.updateManagedKnowledgeSpace(request.toBean(), userAuthority);
        return findManagedSpaceDto(request.getId(), existing.getScope(), userAuthority);
    }

    @Override
    public void deleteManagedSpace(String id, UserAuthority userAuthority) {
        managedService.deleteManagedKnowledgeSpace(id, userAuthority);
    }

    @Override
    public KnowledgeHubSpaceDTO getManagedSpaceDetail(String spaceId, UserAuthority userAuthority) {
        // Readability is decided by the managed service, which also supplies the bean; the file
        // list is then loaded for the spaceId that was passed in.
        KnowledgeBaseBean bean = managedService.getReadableManagedKnowledgeSpace(spaceId, userAuthority);
        KnowledgeHubSpaceDTO dto = KnowledgeHubSpaceDTO.fromBean(bean);
        dto.setFiles(getFileDTOs(spaceId));
        return dto;
    }

    @Override
    public KnowledgeHubTokenSummaryDTO getManagedTokenSummary(String spaceId, UserAuthority userAuthority) {
        requireSpaceReadPermission(spaceId, userAuthority);
        return getTokenSummary(spaceId);
    }

    @Override
    public List<BusinessRuleDTO> getManagedRuleDTOs(String spaceId, UserAuthority userAuthority) {
        requireSpaceReadPermission(spaceId, userAuthority);
        return getRuleDTOs(spaceId);
    }

    @Override
    public BusinessRuleDTO createManagedRule(String spaceId, BusinessRuleDTO dto, UserAuthority userAuthority, Locale locale) {
        requireSpaceEditPermission(spaceId, userAuthority);
        requireRuleInSpace(spaceId, dto);
        return createRule(spaceId, dto, locale);
    }

    @Override
    public BusinessRuleDTO updateManagedRule(String spaceId, BusinessRuleDTO dto, UserAuthority userAuthority, Locale locale) {
        requireSpaceEditPermission(spaceId, userAuthority);
        requireRuleInSpace(spaceId, dto);
        return updateRule(spaceId, dto, locale);
    }

    /**
     * A DTO without an id, or with an id that matches no stored rule, passes. Only a rule already
     * stored under a different space is rejected, and it is reported as not found.
     */
    private void requireRuleInSpace(String spaceId, BusinessRuleDTO dto) {
        if (dto == null || StringUtils.isEmpty(dto.getId())) {
            return;
        }
        KnowledegeBaseRuleBean existing = knowledgeBaseRuleService.getRuleById(dto.getId());
        if (existing != null && !StringUtils.equals(spaceId, existing.getKnowledgeBaseId())) {
            throw new IllegalArgumentException("Knowledge hub rule not found: " + dto.getId());
        }
    }

    @Override
    public void deleteManagedRule(String ruleId, UserAuthority userAuthority) {
        // The space is taken from the stored rule and not from the caller, so the delete
        // permission is checked against the rule's own space. A rule with a blank space id is
        // treated as not found.
        KnowledegeBaseRuleBean rule = knowledgeBaseRuleService.getRuleById(ruleId);
        if (rule == null || StringUtils.isBlank(rule.getKnowledgeBaseId())) {
            throw new IllegalArgumentException("Knowledge hub rule not found: " + ruleId);
        }
        requireSpaceDeletePermission(rule.getKnowledgeBaseId(), userAuthority);
        removeRule(ruleId);
    }

    @Override
    public List<KnowledgeHubFileDTO> getManagedFileDTOs(String spaceId, UserAuthority userAuthority) {
        requireSpaceReadPermission(spaceId, userAuthority);
        return getFileDTOs(spaceId);
    }

    @Override
    public KnowledgeHubFileTextDTO getManagedFileText(String spaceId, String fileId, UserAuthority userAuthority, Locale locale) {
        requireSpaceReadPermission(spaceId, userAuthority);
        return getFileText(spaceId, fileId, locale);
    }

    @Override
    public KnowledgeHubFileDownloadDTO prepareManagedFileDownload(String spaceId, String fileId, UserAuthority userAuthority, Locale locale) {
        requireSpaceReadPermission(spaceId, userAuthority);
        return prepareFileDownload(spaceId, fileId, locale);
    }

    @Override
    public List<KnowledgeHubFileDTO> createManagedFiles(String spaceId, List<String> attachmentIds, UserAuthority userAuthority, Locale locale) {
        requireSpaceEditPermission(spaceId, userAuthority);
        return createFiles(spaceId, attachmentIds, userAuthority, locale);
    }

    @Override
    public void deleteManagedFile(String spaceId, String fileId, UserAuthority userAuthority) {
        requireSpaceDeletePermission(spaceId, userAuthority);
        removeFile(spaceId, fileId);
    }

    /**
     * Queries the spaces of the scope again as the given user and picks the one with the matching
     * id. If that user cannot see the space in the scope after the write, an IllegalStateException
     * is thrown.
     */
    private KnowledgeHubSpaceDTO findManagedSpaceDto(String id, String scope, UserAuthority userAuthority) {
        return managedService.queryKnowledgeSpacesByScope(scope, userAuthority).stream()
                .filter(bean -> StringUtils.equals(id, bean.getId()))
                .findFirst()
                .map(KnowledgeHubSpaceDTO::fromBean)
                .orElseThrow(() -> new IllegalStateException("Knowledge space not found after operation: " + id));
    }

    @Override
    public List<KnowledegeBaseRuleBean> getRules(String spaceId) {
        return provider.getRules(spaceId);
    }

    @Override
    public List<BusinessRuleDTO> getRuleDTOs(String spaceId) {
        return getRules(spaceId).stream().map(BusinessRuleDTO::fromBean).collect(Collectors.toList());
    }

    @Override
    public BusinessRuleDTO createRule(String spaceId, BusinessRuleDTO dto, Locale locale) {
        // The null check must come before getId is read. The spaceId argument then overwrites any
        // knowledge base id in the DTO, so validateRuleRequest checks the argument.
        validateRuleConfig(dto);
        if (StringUtils.isEmpty(dto.getId())) {
            dto.setId(UUID.randomUUID().toString());
        }
        // 以参数 spaceId 为准
        dto.setKnowledgeBaseId(spaceId);
        validateRuleRequest(dto);
        // No rule is excluded, so every existing rule counts. For example, with 3,700 tokens
        // already in the space, an instruction estimated at 250 tokens gives 3,950 and passes, but
        // one at 350 tokens gives 4,050 and is rejected.
        validateRuleTokenBudget(spaceId, null, dto.getInstruction(), locale);
        saveRule(dto.toBean());
        return dto;
    }

    @Override
    public BusinessRuleDTO updateRule(String spaceId, BusinessRuleDTO dto, Locale locale) {
        validateRuleConfig(dto);
        if (StringUtils.isEmpty(dto.getId())) {
            throw new IllegalArgumentException("Rule id cannot be empty");
        }
        // 以参数 spaceId 为准
        dto.setKnowledgeBaseId(spaceId);
        validateRuleRequest(dto);
        // Excluding the rule's own id keeps its old instruction from being counted next to the new
        // one. For example, with a space total of 3,800 that includes this rule's 300 tokens, a
        // new 400-token instruction is checked as 3,500 plus 400, which is 3,900, and passes.
        validateRuleTokenBudget(spaceId, dto.getId(), dto.getInstruction(), locale);
        saveRule(dto.toBean());
        // 查询更新后的完整信息返回
        return BusinessRuleDTO.fromBean(getRules(spaceId).stream()
                .filter(r -> StringUtils.equals(r.getId(), dto.getId()))
                .findFirst()
                .orElse(dto.toBean()));
    }

    @Override
    public void saveRule(KnowledegeBaseRuleBean bean) {
        provider.saveRule(bean);
    }

    @Override
    public void removeRule(String ruleId) {
        provider.removeRule(ruleId);
    }

    @Override
    public List<KnowledgeBaseFileBean> getFiles(String spaceId) {
        return provider.getFiles(spaceId);
    }

    @Override
    public List<KnowledgeHubFileDTO> getFileDTOs(String spaceId) {
        // Each DTO is built together with its attachment, looked up by attachment id, so every
        // file costs one attachment lookup.
        return getFiles(spaceId).stream().map(this::toFileDTO).collect(Collectors.toList());
    }

    @Override
    public KnowledgeHubFileTextDTO getFileText(String spaceId, String fileId, Locale locale) {
        // The file is searched for only inside the given space, so a file id from another space is
        // reported as not found.
        return KnowledgeHubFileTextDTO.fromBean(resolveKnowledgeFile(spaceId, fileId, locale));
    }

    @Override
    public KnowledgeHubTokenSummaryDTO getTokenSummary(String spaceId) {
        // Both counts cover everything already stored: no rule is excluded, and file counts come
        // from resolveFileTokenCount.
        if (StringUtils.isEmpty(spaceId)) {
            throw new IllegalArgumentException("Knowledge base id cannot be empty");
        }
        if (getSpace(spaceId) == null) {
            throw new IllegalArgumentException("Knowledge hub space not found: " + spaceId);
        }
        long ruleTokenCount = calculateRuleTokenCount(spaceId, null);
        long fileTokenCount = calculateFileTokenCount(spaceId);
        return KnowledgeHubTokenSummaryDTO.builder()
                .ruleTokenCount(ruleTokenCount)
                .fileTokenCount(fileTokenCount)
                .totalTokenCount(ruleTokenCount + fileTokenCount)
                .build();
    }

    @Override
    public List<KnowledgeHubFileDTO> createFiles(String spaceId,
                                                 List<String> attachmentIds,
                                                 UserAuthority userAuthority,
                                                 Locale locale) {
        // Validation runs outside the try block, so a bad request throws before any cleanup list
        // exists.
        validateFileRequest(spaceId, attachmentIds);
        List<KnowledgeBaseFileBean> fileBeans = new ArrayList<>();
        List<String> savedFileIds = new ArrayList<>();
        List<String> cleanupAttachmentIds = new ArrayList<>();
        try {
            // This check is inside the try block, but both cleanup lists are still empty at this
            // point, so a missing space triggers no removal.
            if (getSpace(spaceId) == null) {
                throw new IllegalArgumentException("Knowledge hub space not found: " + spaceId);
            }
            // Only attachments that this space does not already reference are removed on failure,
            // so attachments that existing files still point to survive a failed upload.
            cleanupAttachmentIds.addAll(resolveUploadCleanupAttachmentIds(spaceId, attachmentIds));
            long pendingFileTokenCount = 0L;
            for (String attachmentId : attachmentIds) {
                Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
                if (attachment == null) {
                    throw new IllegalArgumentException("Attachment not found: " + attachmentId);
                }
                String extractedText;
                // Every parse problem from extractKnowledgeFileText arrives as an
                // IllegalArgumentException. It is logged and rethrown as
                // KnowledgeFileParseException, keeping the same localized message.
                try {
                    extractedText = extractKnowledgeFileText(attachment, locale);
                } catch (IllegalArgumentException e) {
                    FineLoggerFactory.getLogger().error("Parse knowledge file failed, attachmentId={}", attachmentId, e);
                    throw new KnowledgeFileParseException(e.getMessage(), e);
                }
                KnowledgeTextStatsEstimator.Stats textStats = KnowledgeTextStatsEstimator.estimate(extractedText);
                // Earlier files of the same batch are counted through pendingFileTokenCount. For
                // example, with 3,000 tokens stored and files of 600 and 500 tokens, the first
                // check is 3,000 + 0 + 600 = 3,600, which passes, and the second is 3,000 + 600 +
                // 500 = 4,100, which fails.
                validateFileTokenBudget(spaceId, textStats.getEstimatedTokenCount(), pendingFileTokenCount, locale);
                pendingFileTokenCount += textStats.getEstimatedTokenCount();
                KnowledgeBaseFileBean bean = KnowledgeBaseFileBean.builder()
                        .id(UUID.randomUUID().toString())
                        .knowledgeBaseId(spaceId)
                        .attachmentId(attachmentId)
                        .fileName(resolveAttachmentFileName(attachment))
                        .fileType(resolveAttachmentFileType(attachment))
                        .createdBy(resolveUserId(userAuthority))
                        .extractedText(extractedText)
                        .textCharCount(textStats.getTextCharCount())
                        .estimatedTokenCount(textStats.getEstimatedTokenCount())
                        .build();
                fileBeans.add(bean);
            }
            // Saving starts only after every attachment has been parsed and budgeted. Saved ids
            // are recorded one by one, so a failure partway through undoes only the relations that
            // were actually written.
            for (KnowledgeBaseFileBean bean : fileBeans) {
                saveFile(bean);
                savedFileIds.add(bean.getId());
            }
            // Returns every file of the space, not just the files added by this call.
            return getFileDTOs(spaceId);
        } catch (RuntimeException e) {
            cleanupFailedFileUpload(savedFileIds, cleanupAttachmentIds);
            throw e;
        }
    }

    @Override
    public KnowledgeHubFileDownloadDTO prepareFileDownload(String spaceId, String fileId, Locale locale) {
        KnowledgeBaseFileBean file = resolveKnowledgeFile(spaceId, fileId, locale);
        // An empty attachment id, a missing attachment and an attachment without bytes all produce
        // the same localized not-found error.
        Attachment attachment = StringUtils.isEmpty(file.getAttachmentId())
                ? null
                : AttachmentHelper.getAttachment(file.getAttachmentId());
        if (attachment == null || attachment.getBytes() == null) {
            throw new IllegalArgumentException(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Attachment_Not_Found"));
        }
        return KnowledgeHubFileDownloadDTO.builder()
                .fileName(resolveDownloadFileName(file, attachment))
                .contentType(resolveDownloadContentType(file, attachment))
                .bytes(attachment.getBytes())
                .build();
    }

    @Override
    public void saveFile(KnowledgeBaseFileBean bean) {
        provider.saveFile(bean);
    }

    @Override
    public void removeFile(String fileId) {
        provider.removeFile(fileId);
    }

    @Override
    public void removeFile(String spaceId, String fileId) {
        // Unlike removeFile(String), this variant only removes a file that is listed under the
        // given space.
        if (StringUtils.isEmpty(spaceId) || StringUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("Knowledge hub file not found: " + fileId);
        }
        for (KnowledgeBaseFileBean file : getFiles(spaceId)) {
            if (file == null || !StringUtils.equals(fileId, file.getId())) {
                continue;
            }
            // The relation is removed first, so the usage check that follows no longer sees this
            // file in its own space.
            provider.removeFile(fileId);
            // The attachment is removed only when no file of any space still uses it.
            if (getSpaces().stream().allMatch(space -> space == null || !resolveUploadCleanupAttachmentIds(space.getId(),
                    Collections.singletonList(file.getAttachmentId())).isEmpty())) {
                // When the file had no attachment id, removeAttachment returns without doing
                // anything.
                removeAttachment(file.getAttachmentId());
            }
            return;
        }
        throw new IllegalArgumentException("Knowledge hub file not found: " + fileId);
    }

    @Override
    public List<KnowledgeHubSpaceDTO> getAvailableSpaceDTOs(UserAuthority userAuthority) {
        return managedService.queryAvailableKnowledgeSpaces(userAuthority).stream()
                .map(KnowledgeHubSpaceDTO::fromBean)
                .collect(Collectors.toList());
    }

    /**
     * Empty ids are skipped, so callers can pass a file's attachment id without checking it first.
     */
    private void removeAttachment(String attachmentId) {
        if (StringUtils.isEmpty(attachmentId)) {
            return;
        }
        AttachmentHelper.removeAttachment(attachmentId);
    }

    /**
     * Each removal is tried on its own, and failures are only logged, so one failing item does not
     * stop the rest and the caller can still rethrow the original error.
     */
    private void cleanupFailedFileUpload(List<String> fileIds, List<String> attachmentIds) {
        for (String fileId : fileIds) {
            try {
                removeFile(fileId);
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error("Clean failed knowledge file relation failed, fileId={}", fileId, e);
            }
        }
        for (String attachmentId : attachmentIds) {
            try {
                removeAttachment(attachmentId);
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error("Clean failed knowledge file attachment failed, attachmentId={}", attachmentId, e);
            }
        }
    }

    /**
     * Keeps the requested ids that no file in the space already uses, in request order and with
     * duplicates kept. For example, if the space's files use A and B and the request is [B, C],
     * the result is [C]. Blank attachment ids on stored files are ignored.
     */
    private List<String> resolveUploadCleanupAttachmentIds(String spaceId, List<String> attachmentIds) {
        Set<String> existingAttachmentIds = new HashSet<>();
        for (KnowledgeBaseFileBean file : getFiles(spaceId)) {
            if (file != null && StringUtils.isNotBlank(file.getAttachmentId())) {
                existingAttachmentIds.add(file.getAttachmentId());
            }
        }
        List<String> cleanupAttachmentIds = new ArrayList<>();
        for (String attachmentId : attachmentIds) {
            if (!existingAttachmentIds.contains(attachmentId)) {
                cleanupAttachmentIds.add(attachmentId);
            }
        }
        return cleanupAttachmentIds;
    }

    private KnowledgeHubFileDTO toFileDTO(KnowledgeBaseFileBean bean) {
        // A file without an attachment id is converted with a null attachment instead of being
        // looked up.
        Attachment attachment = StringUtils.isEmpty(bean.getAttachmentId()) ? null : AttachmentHelper.getAttachment(bean.getAttachmentId());
        return KnowledgeHubFileDTO.fromBean(bean, attachment);
    }

    /**
     * An empty argument and a file that is missing from the space give the same localized message,
     * so callers cannot tell the two apart.
     */
    private KnowledgeBaseFileBean resolveKnowledgeFile(String spaceId, String fileId, Locale locale) {
        if (StringUtils.isEmpty(spaceId) || StringUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Not_Found"));
        }
        for (KnowledgeBaseFileBean file : getFiles(spaceId)) {
            if (file != null && StringUtils.equals(fileId, file.getId())) {
                return file;
            }
        }
        throw new IllegalArgumentException(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Not_Found"));
    }

    /**
     * Blank names become null, and any other name is trimmed before it is stored on the file bean.
     */
    private String resolveAttachmentFileName(Attachment attachment) {
        return attachment == null ? null : trimToNull(attachment.getFilename());
    }

    /**
     * Uses the same trimming as the file name; a blank attachment type is stored as null.
     */
    private String resolveAttachmentFileType(Attachment attachment) {
        return attachment == null ? null : trimToNull(attachment.getType());
    }

    /**
     * Tries the stored file type, then the attachment type, then a type derived from the file
     * name, and treats "other" in any case as unknown. For example, type "other", a blank
     * attachment type and the name "Report.PDF" give application/pdf. If nothing matches, the
     * result is application/octet-stream.
     */
    private String resolveDownloadContentType(KnowledgeBaseFileBean file, Attachment attachment) {
        String contentType = file == null ? null : trimToNull(file.getFileType());
        if (StringUtils.isEmpty(contentType) || "other".equalsIgnoreCase(contentType)) {
            contentType = attachment == null ? null : trimToNull(attachment.getType());
        }
        if (StringUtils.isEmpty(contentType) || "other".equalsIgnoreCase(contentType)) {
            contentType = resolveContentTypeByFileName(resolveDownloadFileName(file, attachment));
        }
        return StringUtils.isEmpty(contentType) ? "application/octet-stream" : contentType;
    }

    /**
     * The stored file name is trimmed, but the attachment's file name fallback is returned
     * untrimmed and may be null.
     */
    private String resolveDownloadFileName(KnowledgeBaseFileBean file, Attachment attachment) {
        String fileName = file == null ? null : trimToNull(file.getFileName());
        if (StringUtils.isNotBlank(fileName)) {
            return fileName;
        }
        return attachment == null ? null : attachment.getFilename();
    }

    /**
     * Only five extensions are mapped. Any other extension returns null, and
     * resolveDownloadContentType then falls back to application/octet-stream.
     */
    private String resolveContentTypeByFileName(String fileName) {
        String fileFormat = extractFileFormat(fileName);
        if (StringUtils.isEmpty(fileFormat)) {
            return null;
        }
        switch (fileFormat) {
            case "pdf":
                return "application/pdf";
            case "txt":
                return "text/plain";
            case "md":
                return "text/markdown";
            case "doc":
                return "application/msword";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            default:
                return null;
        }
    }

    /**
     * Takes the text after the last dot and lower-cases it. For example, "a.tar.GZ" gives "gz" and
     * ".md" gives "md", while "README" and "notes." both give null.
     */
    private String extractFileFormat(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return null;
        }
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex >= fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dotIndex + 1).toLowerCase();
    }

    /**
     * Whitespace-only strings count as blank and become null; any other value loses its leading
     * and trailing whitespace.
     */
    private String trimToNull(String value) {
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    /**
     * A stored count is preferred and a negative one is clamped to 0. Only when no count was
     * stored is the token count estimated again from the extracted text.
     */
    private int resolveFileTokenCount(KnowledgeBaseFileBean file) {
        if (file == null) {
            return 0;
        }
        Integer estimatedTokenCount = file.getEstimatedTokenCount();
        if (estimatedTokenCount != null) {
            return Math.max(estimatedTokenCount, 0);
        }
        return estimateTokenCount(file.getExtractedText());
    }

    /**
     * A rule is skipped only when its id equals excludedRuleId. With a null exclusion, every rule
     * with a non-null id is counted.
     */
    private long calculateRuleTokenCount(String spaceId, String excludedRuleId) {
        long ruleTokenCount = 0L;
        for (KnowledegeBaseRuleBean rule : getRules(spaceId)) {
            if (rule == null || !StringUtils.equals(rule.getId(), excludedRuleId)) {
                ruleTokenCount += estimateTokenCount(rule == null ? null : rule.getInstruction());
            }
        }
        return ruleTokenCount;
    }

    private long calculateFileTokenCount(String spaceId) {
        long fileTokenCount = 0L;
        for (KnowledgeBaseFileBean file : getFiles(spaceId)) {
            fileTokenCount += resolveFileTokenCount(file);
        }
        return fileTokenCount;
    }

    /**
     * The current total for the space, used by both budget checks.
     */
    private long calculateSpaceTokenCount(String spaceId, String excludedRuleId) {
        return calculateRuleTokenCount(spaceId, excludedRuleId) + calculateFileTokenCount(spaceId);
    }

    /**
     * The new instruction is estimated separately and added to the space total, which leaves out
     * the rule being replaced, if there is one.
     */
    private void validateRuleTokenBudget(String spaceId, String excludedRuleId, String instruction, Locale locale) {
        int ruleTokenCount = estimateTokenCount(instruction);
        long usedTokenCount = calculateSpaceTokenCount(spaceId, excludedRuleId);
        validateTokenBudget(usedTokenCount,
                ruleTokenCount,
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_Rule_Token_Exceed_Space_Limit"));
    }

    /**
     * pendingFileTokenCount adds files from the same upload batch that are not yet saved, since
     * calculateSpaceTokenCount only sees stored files.
     */
    private void validateFileTokenBudget(String spaceId, int fileTokenCount, long pendingFileTokenCount, Locale locale) {
        long usedTokenCount = calculateSpaceTokenCount(spaceId, null) + pendingFileTokenCount;
        validateTokenBudget(usedTokenCount,
                fileTokenCount,
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Token_Exceed_Space_Limit"));
    }

    /**
     * The limit is inclusive. With 3,900 tokens used, an item of 100 tokens reaches exactly 4,000
     * and passes, while one of 101 tokens throws.
     */
    private void validateTokenBudget(long usedTokenCount, int currentTokenCount, String message) {
        if (usedTokenCount + currentTokenCount <= MAX_KNOWLEDGE_SPACE_TOKEN_COUNT) {
            return;
        }
        throw new KnowledgeTokenLimitException(message);
    }

    /**
     * Estimates through the same estimator that produces the counts stored on file beans, so rules
     * and files are measured alike.
     */
    private int estimateTokenCount(String text) {
        return KnowledgeTextStatsEstimator.estimate(text).getEstimatedTokenCount();
    }

    /**
     * All three failures, an unsupported name, an extractor error and blank text, become an
     * IllegalArgumentException with the localized parse-failed message that names the file.
     */
    private String extractKnowledgeFileText(Attachment attachment, Locale locale) {
        String fileName = attachment == null ? null : attachment.getFilename();
        if (!knowledgeFileTextExtractor.supports(fileName)) {
            throw new IllegalArgumentException(buildParseFailureMessage(
                    fileName,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Unsupported_Format"),
                    locale
            ));
        }

        String text;
        try {
            text = knowledgeFileTextExtractor.extract(attachment);
        } catch (Exception e) {
            throw new IllegalArgumentException(buildParseFailureMessage(
                    fileName,
                    resolveMessage(e, locale),
                    locale
            ), e);
        }

        if (StringUtils.isBlank(text)) {
            throw new IllegalArgumentException(buildParseFailureMessage(
                    fileName,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_No_Readable_Text"),
                    locale
            ));
        }
        return text;
    }

    /**
     * Fills the parse-failed template with the display name and the reason, in that order.
     */
    private String buildParseFailureMessage(String fileName, String reason, Locale locale) {
        String displayName = resolveDisplayFileName(fileName, locale);
        return DoraI18nUtils.getText(
                locale,
                "Fine-Plugin-ChatBI_Dora_Knowledge_File_Parse_Failed",
                displayName,
                reason
        );
    }

    /**
     * A blank name is replaced by the localized "uploaded file" text. Any other name is trimmed
     * and cut to its first 120 characters, so a 200-character name keeps only 120.
     */
    private String resolveDisplayFileName(String fileName, Locale locale) {
        String displayName = StringUtils.isBlank(fileName) ? DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Uploaded_File") : fileName.trim();
        if (displayName.length() > 120) {
            displayName = displayName.substring(0, 120);
        }
        return displayName;
    }

    /**
     * A null exception or a blank message gives the localized unknown-error text, and the two
     * known messages are mapped to localized texts. Any other message is returned as it is.
     */
    private String resolveMessage(Exception exception, Locale locale) {
        if (exception == null || StringUtils.isBlank(exception.getMessage())) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Unknown_Parse_Error");
        }
        if (TOO_LARGE_MESSAGE.equals(exception.getMessage())) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Too_Large");
        }
        if (ENCRYPTED_PDF_MESSAGE.equals(exception.getMessage())) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Encrypted_Pdf");
        }
        return exception.getMessage();
    }

    /**
     * Fails on the first empty attachment id; duplicate ids are not rejected here.
     */
    private void validateFileRequest(String spaceId, List<String> attachmentIds) {
        if (StringUtils.isEmpty(spaceId)) {
            throw new IllegalArgumentException("Knowledge base id cannot be empty");
        }
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            throw new IllegalArgumentException("attachmentIds cannot be empty");
        }
        for (String attachmentId : attachmentIds) {
            if (StringUtils.isEmpty(attachmentId)) {
                throw new IllegalArgumentException("attachmentId cannot be empty");
            }
        }
    }

    /**
     * Only a null request is rejected; its fields are checked, where needed, by the calling
     * method.
     */
    private void validateSpaceRequest(KnowledgeHubSpaceDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("Space request cannot be null");
        }
    }

    /**
     * Runs before any field of the DTO is read, so a null DTO fails with a clear message.
     */
    private void validateRuleConfig(BusinessRuleDTO dto) {
        if (dto == null) {
            throw new IllegalArgumentException("Rule config cannot be null");
        }
    }

    /**
     * Runs after the space id has been copied onto the DTO, so an empty spaceId argument is
     * rejected here along with an empty instruction.
     */
    private void validateRuleRequest(BusinessRuleDTO dto) {
        if (StringUtils.isEmpty(dto.getKnowledgeBaseId())) {
            throw new IllegalArgumentException("Knowledge base id cannot be empty");
        }
        if (StringUtils.isEmpty(dto.getInstruction())) {
            throw new IllegalArgumentException("Rule instruction cannot be empty");
        }
    }

    /**
     * Prefers the user id and falls back to the user name when the id is blank; with no authority
     * at all, createdBy stays null.
     */
    private String resolveUserId(UserAuthority userAuthority) {
        if (userAuthority == null) {
            return null;
        }
        if (StringUtils.isNotBlank(userAuthority.getUserId())) {
            return userAuthority.getUserId();
        }
        return userAuthority.getUserName();
    }

    /**
     * The three require helpers differ only in the permission code they pass; each passes null as
     * the second argument.
     */
    private void requireSpaceReadPermission(String spaceId, UserAuthority userAuthority) {
        managedService.checkManagedKnowledgeSpacePermission(spaceId, null, DoraPermissionCode.KNOWLEDGE_MANAGE_READ, userAuthority);
    }

    private void requireSpaceEditPermission(String spaceId, UserAuthority userAuthority) {
        managedService.checkManagedKnowledgeSpacePermission(spaceId, null, DoraPermissionCode.KNOWLEDGE_MANAGE_EDIT, userAuthority);
    }

    private void requireSpaceDeletePermission(String spaceId, UserAuthority userAuthority) {
        managedService.checkManagedKnowledgeSpacePermission(spaceId, null, DoraPermissionCode.KNOWLEDGE_MANAGE_DELETE, userAuthority);
    }
}
