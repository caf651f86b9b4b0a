/*
 * Implements knowledge-base storage on three repositories looked up from ConversationContext: one
 * for knowledge bases, one for their rules and one for their files. Reads turn each entity into a
 * KnowledgeBaseBean that carries rule and file counts, and pass its icon through
 * ImageReferenceHelper.normalizeForResponse. Saves go the other way through normalizeForStorage,
 * keep unset fields from the stored record and stamp timestamps. Saving and removing both read the
 * stored record first, so its old icon can be passed to ImageReferenceHelper.removeStaleAttachment
 * with the new icon, or with null on removal.
 */
package com.solberix.plugin.dora.agent.service.knowledge.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseEntity;
import com.solberix.plugin.conversation.repository.KnowledgeBaseFileRepo;
import com.solberix.plugin.conversation.repository.KnowledgeBaseRepo;
import com.solberix.plugin.conversation.repository.KnowledgeBaseRuleRepo;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;
import com.solberix.plugin.dora.agent.service.image.ImageReferenceHelper;
import com.solberix.plugin.dora.agent.service.knowledge.KnowledgeBaseService;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 知识库服务实现。
 * 管理知识库的创建、查询、更新和删除操作。
 */
@AutoBind
public class FineKnowledgeBaseService implements KnowledgeBaseService {

    private final KnowledgeBaseRepo knowledgeBaseRepo;
    private final KnowledgeBaseRuleRepo knowledgeBaseRuleRepo;
    private final KnowledgeBaseFileRepo knowledgeBaseFileRepo;


    /**
     * The repositories are looked up once, at construction, and the three fields stay fixed for
     * the life of the service.
     */
    public FineKnowledgeBaseService() {
        this.knowledgeBaseRepo = ConversationContext.getBean(KnowledgeBaseRepo.class);
        this.knowledgeBaseRuleRepo = ConversationContext.getBean(KnowledgeBaseRuleRepo.class);
        this.knowledgeBaseFileRepo = ConversationContext.getBean(KnowledgeBaseFileRepo.class);
    }

    @Override
    public List<KnowledgeBaseBean> getAllKnowledgeBases() {
        return knowledgeBaseRepo.findAll().stream()
                .map(entity -> {
                    // Each knowledge base costs two count queries, so listing N bases makes 1 + 2N
                    // repository calls; the long counts are narrowed to int for the bean.
                    int rulesCount = (int) knowledgeBaseRuleRepo.countByKnowledgeBaseId(entity.getId());
                    int documentsCount = (int) knowledgeBaseFileRepo.countByKnowledgeBaseId(entity.getId());
                    KnowledgeBaseBean bean = KnowledgeBaseBean.fromEntity(entity, rulesCount, documentsCount);
                    restoreIconFromFile(bean);
                    return bean;
                })
                .collect(Collectors.toList());
    }

    @Override
    public void saveKnowledgeBase(KnowledgeBaseBean knowledgeBaseBean) {
        // A null bean, or one without an id, is ignored silently rather than rejected; no id is
        // generated here, so the caller must supply one even for a new knowledge base.
        if (knowledgeBaseBean == null || knowledgeBaseBean.getId() == null) {
            return;
        }
        // This is fetched before anything changes, so it still holds the old icon and fields; null
        // means this save creates the record.
        KnowledgeBaseEntity existing = knowledgeBaseRepo.findById(knowledgeBaseBean.getId());
        // The icon is normalized with a key built from the id before toEntity copies it, e.g. id
        // "abc" gives the key "kb-icon-abc".
        knowledgeBaseBean.setIcon(ImageReferenceHelper.normalizeForStorage(knowledgeBaseBean.getIcon(), "kb-icon-" + knowledgeBaseBean.getId()));
        KnowledgeBaseEntity entity = knowledgeBaseBean.toEntity();
        // On update, a null scope, creator or creation time in the request keeps the stored value
        // instead of clearing it.
        if (existing != null) {
            if (entity.getScope() == null) {
                entity.setScope(existing.getScope());
            }
            if (entity.getCreatedBy() == null) {
                entity.setCreatedBy(existing.getCreatedBy());
            }
            if (entity.getCreatedAt() == null) {
                entity.setCreatedAt(existing.getCreatedAt());
            }
        }
        // This runs after the merge, so it gets the previously stored icon and the icon that is
        // about to be saved; on a first save the old icon is null.
        ImageReferenceHelper.removeStaleAttachment(existing == null ? null : existing.getIcon(), entity.getIcon());
        // Creation time falls back to now only when neither the request nor a stored record
        // supplied one, while the update time is stamped on every save.
        if (entity.getCreatedAt() == null) {
            entity.setCreatedAt(System.currentTimeMillis());
        }
        entity.setUpdatedAt(System.currentTimeMillis());
        knowledgeBaseRepo.save(entity);
    }

    @Override
    public void removeKnowledgeBase(String id) {
        // The record is read before anything is deleted, because its icon cannot be looked up once
        // the record is gone.
        KnowledgeBaseEntity existing = knowledgeBaseRepo.findById(id);
        // Null as the new icon means the stored icon has no replacement.
        ImageReferenceHelper.removeStaleAttachment(existing == null ? null : existing.getIcon(), null);
        // The knowledge base's files are removed by knowledge-base id before the knowledge base
        // record itself.
        knowledgeBaseFileRepo.removeByKnowledgeBaseId(id);
        knowledgeBaseRepo.remove(id);
    }

    @Override
    public KnowledgeBaseBean getKnowledgeBaseById(String id) {
        KnowledgeBaseEntity entity = knowledgeBaseRepo.findById(id);
        // An unknown id yields null, not an exception, and no count queries are made.
        if (entity == null) {
            return null;
        }
        int rulesCount = (int) knowledgeBaseRuleRepo.countByKnowledgeBaseId(id);
        int documentsCount = (int) knowledgeBaseFileRepo.countByKnowledgeBaseId(id);
        KnowledgeBaseBean bean = KnowledgeBaseBean.fromEntity(entity, rulesCount, documentsCount);
        restoreIconFromFile(bean);
        return bean;
    }

    /**
     * A null bean or a bean without an icon is skipped, so normalizeForResponse only receives a
     * non-null icon; both read paths share this method.
     */
    private void restoreIconFromFile(KnowledgeBaseBean knowledgeBaseBean) {
        if (knowledgeBaseBean == null || knowledgeBaseBean.getIcon() == null) {
            return;
        }
        knowledgeBaseBean.setIcon(ImageReferenceHelper.normalizeForResponse(knowledgeBaseBean.getIcon()));
    }
}
