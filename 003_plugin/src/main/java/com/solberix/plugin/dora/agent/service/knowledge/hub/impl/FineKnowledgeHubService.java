/*
 * Manages knowledge spaces, their business rules and their uploaded files by passing storage to a
 * KnowledgeHubProvider and adding validation, DTO conversion, text extraction and a per-space
 * token budget. Each space has one limit of 4000 estimated tokens, counted as the sum of its rule
 * instructions and its files' extracted text. Creating a rule, updating a rule and uploading files
 * each check that budget before saving. An upload reads, extracts and measures every attachment
 * and builds all file records in memory. It saves them only after every attachment has passed, and
 * on any failure it removes saved records and any attachments the space did not already use.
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
import com.solberix.plugin.dora.agent.service.knowledge.KnowledgeTokenLimitException;
import com.solberix.plugin.dora.agent.service.knowledge.file.KnowledgeFileParseException;
import com.solberix.plugin.dora.agent.service.knowledge.file.KnowledgeFileTextExtractor;
import com.solberix.plugin.dora.agent.service.knowledge.file.KnowledgeTextStatsEstimator;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubProvider;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubService;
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

@AutoBind
public class FineKnowledgeHubService implements KnowledgeHubService {
    private static final String TOO_LARGE_MESSAGE = "Knowledge file is too large";
    private static final String ENCRYPTED_PDF_MESSAGE = "Encrypted PDF is not supported";
    /**
     * Shared ceiling for rules plus files in one space, inclusive: a space may reach exactly 4000
     * estimated tokens, and one more token is rejected.
     */
    private static final int MAX_KNOWLEDGE_SPACE_TOKEN_COUNT = 4000;

    private final KnowledgeHubProvider provider;
    private final KnowledgeFileTextExtractor knowledgeFileTextExtractor;

    /**
     * Takes the provider and the text extractor from ConversationContext, so both must be
     * registered there before this service is built.
     */
    public FineKnowledgeHubService() {
        this(ConversationContext.getBean(FineKnowledgeHubProvider.class),
                ConversationContext.getBean(KnowledgeFileTextExtractor.class));
    }

    /**
     * Lets callers in the same package supply their own provider and extractor. Every data access
     * in this class goes through the provider.
     */
    FineKnowledgeHubService(KnowledgeHubProvider provider,
                            KnowledgeFileTextExtractor knowledgeFileTextExtractor) {
        this.provider = provider;
        this.knowledgeFileTextExtractor = knowledgeFileTextExtractor;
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
        return getSpaces().stream()
                .map(KnowledgeHubSpaceDTO::fromBean)
                .collect(Collectors.toList());
    }

    @Override
    public KnowledgeHubSpaceDTO getSpaceDetail(String id) {
        // Files are loaded only for the detail view. The list from getSpaceDTOs carries no files,
        // which avoids one file query per space.
        KnowledgeBaseBean bean = getSpace(id);
        if (bean == null) {
            throw new IllegalArgumentException("Knowledge hub space not found: " + id);
        }
        KnowledgeHubSpaceDTO dto = KnowledgeHubSpaceDTO.fromBean(bean);
        dto.setFiles(getFileDTOs(bean.getId()));
        return dto;
    }

    @Override
    public KnowledgeHubSpaceDTO createSpace(KnowledgeHubSpaceDTO request) {
        validateSpaceRequest(request);
        // The caller's DTO is changed in place and returned, so the generated id reaches the
        // caller. An id that is already present is kept and passed to saveSpace as is.
        if (StringUtils.isEmpty(request.getId())) {
            request.setId(UUID.randomUUID().toString());
        }
        saveSpace(request.toBean());
        return request;
    }

    @Override
    public KnowledgeHubSpaceDTO updateSpace(KnowledgeHubSpaceDTO request) {
        validateSpaceRequest(request);
        // Update needs an existing id. Unlike create, it never makes one up.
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
    public List<KnowledegeBaseRuleBean> getRules(String spaceId) {
        return provider.getRules(spaceId);
    }

    @Override
    public List<BusinessRuleDTO> getRuleDTOs(String spaceId) {
        return getRules(spaceId).stream()
                .map(BusinessRuleDTO::fromBean)
                .collect(Collectors.toList());
    }

    @Override
    public BusinessRuleDTO createRule(String spaceId, BusinessRuleDTO dto, Locale locale) {
        // Null check comes first, because the id and space id are set on the DTO right after it.
        validateRuleConfig(dto);
        if (StringUtils.isEmpty(dto.getId())) {
            dto.setId(UUID.randomUUID().toString());
        }
        // The path's space id always overrides any knowledge base id in the body, and
        // validateRuleRequest then rejects it if it is empty.
        dto.setKnowledgeBaseId(spaceId);
        validateRuleRequest(dto);
        // For a new rule nothing is excluded, so the whole current space total is counted before
        // the new instruction is added.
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
        dto.setKnowledgeBaseId(spaceId);
        validateRuleRequest(dto);
        // The rule's own stored instruction is left out of the used total, so its new text is not
        // counted twice. Example: rules 3000 (500 of them this rule), files 0, new instruction
        // 1400: used 2500, plus 1400 gives 3900, which is allowed.
        validateRuleTokenBudget(spaceId, dto.getId(), dto.getInstruction(), locale);
        saveRule(dto.toBean());
        // Reads the rule back from the provider so the reply shows what was stored, and falls back
        // to the request's own bean if the rule cannot be found.
        return BusinessRuleDTO.fromBean(getRules(spaceId).stream()
                .filter(rule -> StringUtils.equals(rule.getId(), dto.getId()))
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
        return getFiles(spaceId).stream()
                .map(this::toFileDTO)
                .collect(Collectors.toList());
    }

    @Override
    public KnowledgeHubFileTextDTO getFileText(String spaceId, String fileId, Locale locale) {
        // Only a file listed under the given space is returned, so a valid file id from another
        // space gives the not-found error.
        return KnowledgeHubFileTextDTO.fromBean(resolveKnowledgeFile(spaceId, fileId, locale));
    }

    @Override
    public KnowledgeHubTokenSummaryDTO getTokenSummary(String spaceId) {
        // An empty id or an unknown space is rejected before any counting, so a missing space
        // never shows up as a zero total.
        if (StringUtils.isEmpty(spaceId)) {
            throw new IllegalArgumentException("Knowledge base id cannot be empty");
        }
        if (getSpace(spaceId) == null) {
            throw new IllegalArgumentException("Knowledge hub space not found: " + spaceId);
        }
        // Uses the same counting as the budget checks, so the total here is the figure compared
        // with 4000.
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
        validateFileRequest(spaceId, attachmentIds);
        List<KnowledgeBaseFileBean> fileBeans = new ArrayList<>();
        List<String> savedFileIds = new ArrayList<>();
        // Holds only attachment ids not yet used by any file in this space. On failure these are
        // deleted, and attachments that existing files still use are left alone.
        List<String> cleanupAttachmentIds = new ArrayList<>();
        try {
            // The space check runs inside the try, so this failure also runs the cleanup and
            // removes the new attachments that were passed in.
            if (getSpace(spaceId) == null) {
                throw new IllegalArgumentException("Knowledge hub space not found: " + spaceId);
            }
            cleanupAttachmentIds.addAll(resolveUploadCleanupAttachmentIds(spaceId, attachmentIds));
            // Tokens of files accepted earlier in this same request. They are not stored yet, so
            // they must be added to the stored total by hand.
            long pendingFileTokenCount = 0L;
            for (String attachmentId : attachmentIds) {
                Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
                if (attachment == null) {
                    throw new IllegalArgumentException("Attachment not found: " + attachmentId);
                }
                String extractedText;
                // Every extraction failure reaches here as IllegalArgumentException and is logged
                // and rethrown as KnowledgeFileParseException with the localized message. A
                // missing attachment, found above, stays an IllegalArgumentException.
                try {
                    extractedText = extractKnowledgeFileText(attachment, locale);
                } catch (IllegalArgumentException e) {
                    FineLoggerFactory.getLogger().error("Parse knowledge file failed, attachmentId={}", attachmentId, e);
                    throw new KnowledgeFileParseException(e.getMessage(), e);
                }
                KnowledgeTextStatsEstimator.Stats textStats = KnowledgeTextStatsEstimator.estimate(extractedText);
                // Example with 1500 tokens already stored and files of 1000 and 2000: the first
                // file gives 1500 + 0 + 1000 = 2500, which passes. The second gives 1500 + 1000 +
                // 2000 = 4500, which throws, and nothing has been saved.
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
            // Saving starts only after every attachment has been parsed and checked. Ids are
            // recorded one by one, so a failure partway removes just the records already written.
            for (KnowledgeBaseFileBean bean : fileBeans) {
                saveFile(bean);
                savedFileIds.add(bean.getId());
            }
            // Returns the whole file list of the space, including files uploaded earlier, not only
            // the new ones.
            return getFileDTOs(spaceId);
        } catch (RuntimeException e) {
            // Cleanup logs its own errors and never throws, so the original exception is the one
            // that reaches the caller.
            cleanupFailedFileUpload(savedFileIds, cleanupAttachmentIds);
            throw e;
        }
    }

    @Override
    public KnowledgeHubFileDownloadDTO prepareFileDownload(String spaceId, String fileId, Locale locale) {
        KnowledgeBaseFileBean file = resolveKnowledgeFile(spaceId, fileId, locale);
        // A file with no attachment id, a missing attachment and an attachment without bytes all
        // give the same localized not-found error.
        Attachment attachment = StringUtils.isEmpty(file.getAttachmentId())
                ? null
                : AttachmentHelper.getAttachment(file.getAttachmentId());
        if (attachment == null || attachment.getBytes() == null) {
            throw new IllegalArgumentException(DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Knowledge_File_Attachment_Not_Found"));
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
        // Removes only the record, with no space check and no attachment removal. The
        // failed-upload cleanup relies on this.
        provider.removeFile(fileId);
    }

    /**
     * Only removes a file that belongs to the given space. The record is removed first and then
     * its attachment, unless another file still uses it. An empty id or a file from
     * another space gives the same not-found error.
     */
    @Override
    public void removeFile(String spaceId, String fileId) {
        if (StringUtils.isEmpty(spaceId) || StringUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException("Knowledge hub file not found: " + fileId);
        }
        for (KnowledgeBaseFileBean file : getFiles(spaceId)) {
            if (file != null && StringUtils.equals(fileId, file.getId())) {
                provider.removeFile(fileId);
                // The attachment is removed only when no file of any space still uses it.
                if (getSpaces().stream().allMatch(space -> space == null || !resolveUploadCleanupAttachmentIds(space.getId(),
                        Collections.singletonList(file.getAttachmentId())).isEmpty())) {
                    removeAttachment(file.getAttachmentId());
                }
                return;
            }
        }
        throw new IllegalArgumentException("Knowledge hub file not found: " + fileId);
    }

    private void removeAttachment(String attachmentId) {
        // Empty ids are skipped, so records without an attachment can pass through the removal
        // paths.
        if (StringUtils.isEmpty(attachmentId)) {
            return;
        }
        AttachmentHelper.removeAttachment(attachmentId);
    }

    /**
     * Each removal has its own try, so one failure is logged and the loop goes on with the
     * remaining records and attachments.
     */
    private void cleanupFailedFileUpload(List<String> fileIds, List<String> attachmentIds) {
        for (String fileId : fileIds) {
            try {
                removeFile(fileId);
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error("Clean failed knowledge file relation failed, fileId={}",
                        fileId,
                        e);
            }
        }
        for (String attachmentId : attachmentIds) {
            try {
                removeAttachment(attachmentId);
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error("Clean failed knowledge file attachment failed, attachmentId={}",
                        attachmentId,
                        e);
            }
        }
    }

    /**
     * Keeps the order and any duplicates of the request. Blank stored attachment ids are ignored,
     * so they never stop a requested id from being listed.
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
        // The attachment may be absent. The DTO is then built from the bean alone, with a null
        // attachment.
        Attachment attachment = StringUtils.isEmpty(bean.getAttachmentId()) ? null :
                AttachmentHelper.getAttachment(bean.getAttachmentId());
        return KnowledgeHubFileDTO.fromBean(bean, attachment);
    }

    private KnowledgeBaseFileBean resolveKnowledgeFile(String spaceId, String fileId, Locale locale) {
        // Empty ids and files from other spaces give the same localized message, so they cannot be
        // told apart.
        if (StringUtils.isEmpty(spaceId) || StringUtils.isEmpty(fileId)) {
            throw new IllegalArgumentException(DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Knowledge_File_Not_Found"));
        }
        for (KnowledgeBaseFileBean file : getFiles(spaceId)) {
            if (file != null && StringUtils.equals(fileId, file.getId())) {
                return file;
            }
        }
        throw new IllegalArgumentException(DoraI18nUtils.getText(locale,
                "Fine-Plugin-ChatBI_Dora_Knowledge_File_Not_Found"));
    }

    private String resolveAttachmentFileName(Attachment attachment) {
        // Blank names and types are stored as null instead of empty or padded text.
        return attachment == null ? null : trimToNull(attachment.getFilename());
    }

    private String resolveAttachmentFileType(Attachment attachment) {
        return attachment == null ? null : trimToNull(attachment.getType());
    }

    private String resolveDownloadFileName(KnowledgeBaseFileBean file, Attachment attachment) {
        // The name stored on the record comes first. Otherwise the attachment's raw, untrimmed
        // name is used, which may be null.
        String fileName = file == null ? null : trimToNull(file.getFileName());
        if (StringUtils.isNotBlank(fileName)) {
            return fileName;
        }
        return attachment == null ? null : attachment.getFilename();
    }

    private String resolveDownloadContentType(KnowledgeBaseFileBean file, Attachment attachment) {
        String contentType = file == null ? null : trimToNull(file.getFileType());
        // "other", in any case, counts as no type. The order of lookup is the stored type, then
        // the attachment type, then the file extension, and finally application/octet-stream.
        if (StringUtils.isEmpty(contentType) || "other".equalsIgnoreCase(contentType)) {
            contentType = attachment == null ? null : trimToNull(attachment.getType());
        }
        if (StringUtils.isEmpty(contentType) || "other".equalsIgnoreCase(contentType)) {
            contentType = resolveContentTypeByFileName(resolveDownloadFileName(file, attachment));
        }
        return StringUtils.isEmpty(contentType) ? "application/octet-stream" : contentType;
    }

    private String resolveContentTypeByFileName(String fileName) {
        String fileFormat = extractFileFormat(fileName);
        if (StringUtils.isEmpty(fileFormat)) {
            return null;
        }
        // Only these five extensions are mapped. Any other extension returns null, so the caller
        // falls back to application/octet-stream.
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

    private String extractFileFormat(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return null;
        }
        int dotIndex = fileName.lastIndexOf('.');
        // A name with no dot or ending in a dot has no format. Example: "Report.PDF" gives "pdf",
        // "notes." gives null, and ".md" gives "md".
        if (dotIndex < 0 || dotIndex >= fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dotIndex + 1).toLowerCase();
    }

    private String trimToNull(String value) {
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    private int resolveFileTokenCount(KnowledgeBaseFileBean file) {
        if (file == null) {
            return 0;
        }
        // The token count stored at upload is preferred, and a negative value counts as 0. Only
        // records without a stored count are measured again from their text.
        Integer estimatedTokenCount = file.getEstimatedTokenCount();
        if (estimatedTokenCount != null) {
            return Math.max(estimatedTokenCount, 0);
        }
        return estimateTokenCount(file.getExtractedText());
    }

    private long calculateRuleTokenCount(String spaceId, String excludedRuleId) {
        long ruleTokenCount = 0L;
        for (KnowledegeBaseRuleBean rule : getRules(spaceId)) {
            // The rule named by excludedRuleId is skipped. Null rules are not skipped: their null
            // instruction goes to the estimator.
            if (rule != null && StringUtils.equals(rule.getId(), excludedRuleId)) {
                continue;
            }
            ruleTokenCount += estimateTokenCount(rule == null ? null : rule.getInstruction());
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
     * Rules plus files make up the used part of the single 4000 token limit of the space.
     */
    private long calculateSpaceTokenCount(String spaceId, String excludedRuleId) {
        return calculateRuleTokenCount(spaceId, excludedRuleId) + calculateFileTokenCount(spaceId);
    }

    private void validateRuleTokenBudget(String spaceId, String excludedRuleId, String instruction, Locale locale) {
        int ruleTokenCount = estimateTokenCount(instruction);
        long usedTokenCount = calculateSpaceTokenCount(spaceId, excludedRuleId);
        validateTokenBudget(usedTokenCount, ruleTokenCount,
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_Rule_Token_Exceed_Space_Limit"));
    }

    private void validateFileTokenBudget(String spaceId,
                                         int fileTokenCount,
                                         long pendingFileTokenCount,
                                         Locale locale) {
        // pendingFileTokenCount adds files of the current upload that are not yet saved, so a
        // batch cannot pass where each file alone would fit.
        long usedTokenCount = calculateSpaceTokenCount(spaceId, null) + pendingFileTokenCount;
        validateTokenBudget(usedTokenCount, fileTokenCount,
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Token_Exceed_Space_Limit"));
    }

    private void validateTokenBudget(long usedTokenCount, int currentTokenCount, String message) {
        // The check is inclusive: used 3500 plus current 500 passes, while plus 501 throws
        // KnowledgeTokenLimitException.
        if (usedTokenCount + currentTokenCount <= MAX_KNOWLEDGE_SPACE_TOKEN_COUNT) {
            return;
        }
        throw new KnowledgeTokenLimitException(message);
    }

    private int estimateTokenCount(String text) {
        return KnowledgeTextStatsEstimator.estimate(text).getEstimatedTokenCount();
    }

    private String extractKnowledgeFileText(Attachment attachment, Locale locale) {
        String fileName = attachment == null ? null : attachment.getFilename();
        // Support is decided from the file name alone, so a null or missing name goes through the
        // same supports check.
        if (!knowledgeFileTextExtractor.supports(fileName)) {
            throw new IllegalArgumentException(buildParseFailureMessage(fileName,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Unsupported_Format"),
                    locale));
        }
        String text;
        try {
            text = knowledgeFileTextExtractor.extract(attachment);
        } catch (Exception e) {
            throw new IllegalArgumentException(buildParseFailureMessage(fileName, resolveMessage(e, locale), locale), e);
        }
        // A file that parses but yields only blank text is rejected, so no file with empty text is
        // stored.
        if (StringUtils.isBlank(text)) {
            throw new IllegalArgumentException(buildParseFailureMessage(fileName,
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_No_Readable_Text"),
                    locale));
        }
        return text;
    }

    private String buildParseFailureMessage(String fileName, String reason, Locale locale) {
        String displayName = resolveDisplayFileName(fileName, locale);
        return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Parse_Failed", displayName, reason);
    }

    private String resolveDisplayFileName(String fileName, Locale locale) {
        String displayName = StringUtils.isBlank(fileName)
                ? DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Uploaded_File")
                : fileName.trim();
        // The name in the message is cut to its first 120 characters after trimming. A blank name
        // is replaced by a localized label.
        if (displayName.length() > 120) {
            displayName = displayName.substring(0, 120);
        }
        return displayName;
    }

    private String resolveMessage(Exception exception, Locale locale) {
        if (exception == null || StringUtils.isBlank(exception.getMessage())) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Unknown_Parse_Error");
        }
        // Only these two exact English messages are translated. Any other message is passed on
        // unchanged.
        if (TOO_LARGE_MESSAGE.equals(exception.getMessage())) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Too_Large");
        }
        if (ENCRYPTED_PDF_MESSAGE.equals(exception.getMessage())) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Knowledge_File_Encrypted_Pdf");
        }
        return exception.getMessage();
    }

    private void validateFileRequest(String spaceId, List<String> attachmentIds) {
        if (StringUtils.isEmpty(spaceId)) {
            throw new IllegalArgumentException("Knowledge base id cannot be empty");
        }
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            throw new IllegalArgumentException("attachmentIds cannot be empty");
        }
        // Each id is checked before any work starts, so one empty id rejects the whole batch
        // without touching storage.
        for (String attachmentId : attachmentIds) {
            if (StringUtils.isEmpty(attachmentId)) {
                throw new IllegalArgumentException("attachmentId cannot be empty");
            }
        }
    }

    private void validateSpaceRequest(KnowledgeHubSpaceDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("Space request cannot be null");
        }
    }

    private void validateRuleConfig(BusinessRuleDTO dto) {
        if (dto == null) {
            throw new IllegalArgumentException("Rule config cannot be null");
        }
    }

    /**
     * Runs after the path's space id has been set on the DTO, so an empty path id fails here and
     * not in storage.
     */
    private void validateRuleRequest(BusinessRuleDTO dto) {
        if (StringUtils.isEmpty(dto.getKnowledgeBaseId())) {
            throw new IllegalArgumentException("Knowledge base id cannot be empty");
        }
        if (StringUtils.isEmpty(dto.getInstruction())) {
            throw new IllegalArgumentException("Rule instruction cannot be empty");
        }
    }

    private String resolveUserId(UserAuthority userAuthority) {
        if (userAuthority == null) {
            return null;
        }
        // The user id is preferred, and the user name is used when the id is blank. A null
        // authority leaves the creator empty.
        if (StringUtils.isNotBlank(userAuthority.getUserId())) {
            return userAuthority.getUserId();
        }
        return userAuthority.getUserName();
    }

}
