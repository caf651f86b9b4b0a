/*
 * Stores and reads knowledge-base document records through the conversation repository, converting
 * between entities and beans. Saving is an upsert keyed on the pair of knowledge-base id and
 * attachment id. findExisting scans the base's files for a matching attachment. A match is patched
 * field by field, while no match becomes a new record with a generated id and timestamps. Removal
 * goes straight to the repository, either by file id or for a whole knowledge base.
 */
package com.solberix.plugin.dora.agent.service.knowledge.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseFileEntity;
import com.solberix.plugin.conversation.repository.KnowledgeBaseFileRepo;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseFileBean;
import com.solberix.plugin.dora.agent.service.knowledge.KnowledgeBaseFileService;
import com.fr.stable.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * 知识库文档服务
 */
@AutoBind
public class FineKnowledgeBaseFileService implements KnowledgeBaseFileService {
    /**
     * The repository is fetched once from ConversationContext when the service is constructed, and
     * every method shares it.
     */
    private final KnowledgeBaseFileRepo knowledgeBaseFileRepo = ConversationContext.getBean(KnowledgeBaseFileRepo.class);

    @Override
    public List<KnowledgeBaseFileBean> getFilesByKnowledgeBaseId(String knowledgeBaseId) {
        return knowledgeBaseFileRepo.findByKnowledgeBaseId(knowledgeBaseId)
                .stream()
                .map(KnowledgeBaseFileBean::fromEntity)
                .collect(Collectors.toList());
    }

    @Override
    public void saveFile(KnowledgeBaseFileBean fileBean) {
        // A bean that lacks either the knowledge base id or the attachment id is silently ignored,
        // because the upsert needs that pair to find a match.
        if (fileBean != null && !StringUtils.isBlank(fileBean.getKnowledgeBaseId()) && !StringUtils.isBlank(fileBean.getAttachmentId())) {
            KnowledgeBaseFileBean existing = this.findExisting(fileBean.getKnowledgeBaseId(), fileBean.getAttachmentId());
            if (existing != null) {
                // Only non-blank incoming fields overwrite the stored record, and blank ones keep
                // their old values. If nothing was overwritten, no write happens at all.
                boolean updated = false;
                if (StringUtils.isNotBlank(fileBean.getFileName())) {
                    existing.setFileName(fileBean.getFileName());
                    updated = true;
                }

                if (StringUtils.isNotBlank(fileBean.getFileType())) {
                    existing.setFileType(fileBean.getFileType());
                    updated = true;
                }

                if (StringUtils.isNotBlank(fileBean.getExtractedText())) {
                    long now = System.currentTimeMillis();
                    existing.setExtractedText(fileBean.getExtractedText());
                    // An incoming extraction time is kept, and the current time is used only when
                    // it is null. The character and token counts are copied as given, even when
                    // they are null.
                    existing.setExtractedAt(fileBean.getExtractedAt() == null ? now : fileBean.getExtractedAt());
                    existing.setTextCharCount(fileBean.getTextCharCount());
                    existing.setEstimatedTokenCount(fileBean.getEstimatedTokenCount());
                    existing.setUpdatedAt(now);
                    updated = true;
                }

                if (updated) {
                    existing.setUpdatedAt(System.currentTimeMillis());
                    this.knowledgeBaseFileRepo.save(existing.toEntity());
                }

            } else {
                // For a new record, a caller-supplied id and createdAt are kept, so saving a bean
                // that already carries them does not reset them.
                long now = System.currentTimeMillis();
                if (StringUtils.isBlank(fileBean.getId())) {
                    fileBean.setId(UUID.randomUUID().toString());
                }

                if (fileBean.getCreatedAt() == null) {
                    fileBean.setCreatedAt(now);
                }

                // extractedAt is stamped only when text is present, so it stays null for a file
                // whose text has not been extracted.
                if (fileBean.getExtractedAt() == null && StringUtils.isNotBlank(fileBean.getExtractedText())) {
                    fileBean.setExtractedAt(now);
                }

                fileBean.setUpdatedAt(now);
                this.knowledgeBaseFileRepo.save(fileBean.toEntity());
            }
        }
    }

    @Override
    public void removeFile(String fileId) {
        this.knowledgeBaseFileRepo.remove(fileId);
    }

    @Override
    public void removeFilesByKnowledgeBaseId(String knowledgeBaseId) {
        this.knowledgeBaseFileRepo.removeByKnowledgeBaseId(knowledgeBaseId);
    }

    /**
     * Scans every file in the base in order and returns the first non-null entity whose attachment
     * id equals the given one, converted to a bean. It returns null when none matches. If several
     * records share the attachment id, only the first one found is ever updated.
     */
    private KnowledgeBaseFileBean findExisting(String knowledgeBaseId, String attachmentId) {
        Iterator iterator = this.knowledgeBaseFileRepo.findByKnowledgeBaseId(knowledgeBaseId).iterator();

        KnowledgeBaseFileEntity entity;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            entity = (KnowledgeBaseFileEntity) iterator.next();
        } while (entity == null || !StringUtils.equals(attachmentId, entity.getAttachmentId()));

        return KnowledgeBaseFileBean.fromEntity(entity);
    }
}
