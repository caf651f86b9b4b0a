/*
 * Builds a view of a knowledge-base file record merged with its stored attachment, if there is
 * one. fromBean takes the name and type from the bean first and falls back to the attachment's
 * values. It then derives the format from the chosen name and the size from the attachment's
 * bytes. The available flag only records whether an attachment was passed in. Lombok generates the
 * accessors, the builder and both constructors.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.KnowledgeBaseFileBean;
import com.fr.cache.Attachment;
import com.fr.stable.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowledgeHubFileDTO {
    private String id;
    private String knowledgeBaseId;
    private String attachmentId;
    private String fileName;
    private String fileType;
    private String fileFormat;
    private Long fileSize;
    private Boolean available;
    private String createdBy;
    private Long createdAt;
    private Long updatedAt;
    private Integer textCharCount;
    private Integer estimatedTokenCount;

    /**
     * Returns null when the bean is null. The attachment may be null; then fileSize is null and
     * available is false.
     */
    public static KnowledgeHubFileDTO fromBean(KnowledgeBaseFileBean bean, Attachment attachment) {
        if (bean == null) {
            return null;
        }
        String fileName = firstNonBlank(bean.getFileName(), attachment == null ? null : attachment.getFilename());
        String fileType = firstNonBlank(bean.getFileType(), attachment == null ? null : attachment.getType());
        return KnowledgeHubFileDTO.builder().id(bean.getId()).knowledgeBaseId(bean.getKnowledgeBaseId()).attachmentId(bean.getAttachmentId()).fileName(fileName).fileType(fileType).fileFormat(KnowledgeHubFileDTO.extractFileFormat(fileName)).fileSize(KnowledgeHubFileDTO.resolveFileSize(attachment)).available(attachment != null).createdBy(bean.getCreatedBy()).createdAt(bean.getCreatedAt()).updatedAt(bean.getUpdatedAt()).textCharCount(bean.getTextCharCount()).estimatedTokenCount(bean.getEstimatedTokenCount()).build();
    }

    private static Long resolveFileSize(Attachment attachment) {
        if (attachment == null) {
            return null;
        }
        // The size is the length of the byte array, so it is null when the attachment holds no
        // bytes.
        byte[] bytes = attachment.getBytes();
        return bytes == null ? null : Long.valueOf(bytes.length);
    }

    /**
     * Blank means null, empty or whitespace only, and the result is trimmed. For example, ("  ", "
     * a.PDF ") gives "a.PDF", and two blanks give null.
     */
    private static String firstNonBlank(String first, String second) {
        if (StringUtils.isNotBlank(first)) {
            return first.trim();
        }
        return StringUtils.isBlank(second) ? null : second.trim();
    }

    private static String extractFileFormat(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return null;
        }
        // Splits at the last '.', so "report.tar.GZ" gives "gz". "notes." and "README" give null
        // because the dot is at the end or missing.
        int dotIndex = fileName.lastIndexOf(46);
        if (dotIndex < 0 || dotIndex >= fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dotIndex + 1).toLowerCase();
    }
}
