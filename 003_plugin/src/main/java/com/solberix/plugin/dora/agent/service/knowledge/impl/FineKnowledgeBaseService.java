/*
 * Manages knowledge-base records and joins in per-base counts of rules and documents from two
 * other repositories. Icons pass through ImageReferenceHelper in both directions. On save, the
 * icon is normalized for storage under a name derived from the base id, and the previous icon
 * reference is handed over for cleanup. On read, the icon is normalized for the response. Deleting
 * a base hands its icon to the cleanup and removes its file records before the base itself.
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
 * 知识库服务
 */
@AutoBind
public class FineKnowledgeBaseService implements KnowledgeBaseService {
    private final KnowledgeBaseRepo knowledgeBaseRepo =
            ConversationContext.getBean(KnowledgeBaseRepo.class);
    private final KnowledgeBaseRuleRepo knowledgeBaseRuleRepo =
            ConversationContext.getBean(KnowledgeBaseRuleRepo.class);
    private final KnowledgeBaseFileRepo knowledgeBaseFileRepo =
            ConversationContext.getBean(KnowledgeBaseFileRepo.class);

    @Override
    public List<KnowledgeBaseBean> getAllKnowledgeBases() {
        return knowledgeBaseRepo.findAll().stream()
                .map(entity -> {
                    // Counts are queried per base, so a listing issues two count queries for each
                    // knowledge base. The long results are narrowed to int.
                    int rulesCount = (int) knowledgeBaseRuleRepo.countByKnowledgeBaseId(entity.getId());
                    int documentsCount = (int) knowledgeBaseFileRepo.countByKnowledgeBaseId(entity.getId());
                    KnowledgeBaseBean bean = KnowledgeBaseBean.fromEntity(entity, rulesCount, documentsCount);
                    // 从图片文件恢复 icon
                    restoreIconFromFile(bean);
                    return bean;
                })
                .collect(Collectors.toList());
    }

    @Override
    public void saveKnowledgeBase(KnowledgeBaseBean knowledgeBase) {
        if (knowledgeBase != null && knowledgeBase.getId() != null) {
            // The stored entity is read before the new one is saved, so its old icon reference can
            // be compared with the new one.
            KnowledgeBaseEntity existingEntity = knowledgeBaseRepo.findById(knowledgeBase.getId());
            // The storage name is "kb-icon-" followed by the id, so an id of "a1" gives
            // "kb-icon-a1".
            knowledgeBase.setIcon(ImageReferenceHelper.normalizeForStorage(knowledgeBase.getIcon(),
                    "kb-icon-" + knowledgeBase.getId()));
            KnowledgeBaseEntity entity = knowledgeBase.toEntity();
            // The old icon reference is null when the base did not exist yet.
            ImageReferenceHelper.removeStaleAttachment(existingEntity == null ? null : existingEntity.getIcon(), entity.getIcon());
            // createdAt comes from the bean, and only when it is absent is it set to now. A caller
            // that drops it therefore gives the base a fresh creation time.
            if (entity.getCreatedAt() == null) {
                entity.setCreatedAt(System.currentTimeMillis());
            }
            entity.setUpdatedAt(System.currentTimeMillis());
            knowledgeBaseRepo.save(entity);
        }
    }

    @Override
    public void removeKnowledgeBase(String id) {
        KnowledgeBaseEntity entity = knowledgeBaseRepo.findById(id);
        // Passing null as the new reference hands the whole old icon to the helper for removal. An
        // unknown id passes null for both.
        ImageReferenceHelper.removeStaleAttachment(entity == null ? null : entity.getIcon(), null);
        knowledgeBaseFileRepo.removeByKnowledgeBaseId(id);
        knowledgeBaseRepo.remove(id);
    }

    @Override
    public KnowledgeBaseBean getKnowledgeBaseById(String id) {
        KnowledgeBaseEntity entity = knowledgeBaseRepo.findById(id);
        // An unknown id returns null without running the count queries.
        if (entity == null) {
            return null;
        }
        int rulesCount = (int) knowledgeBaseRuleRepo.countByKnowledgeBaseId(id);
        int documentsCount = (int) knowledgeBaseFileRepo.countByKnowledgeBaseId(id);
        KnowledgeBaseBean bean = KnowledgeBaseBean.fromEntity(entity, rulesCount, documentsCount);
        // 从图片文件恢复 icon
        restoreIconFromFile(bean);
        return bean;
    }

    /**
     * 从图片文件恢复 icon 数据
     */
    private void restoreIconFromFile(KnowledgeBaseBean bean) {
        // Beans without an icon are left unchanged.
        if (bean != null && bean.getIcon() != null) {
            bean.setIcon(ImageReferenceHelper.normalizeForResponse(bean.getIcon()));
        }
    }
}
