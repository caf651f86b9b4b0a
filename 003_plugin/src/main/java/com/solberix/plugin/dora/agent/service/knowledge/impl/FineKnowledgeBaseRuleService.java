/*
 * Persists the business rules of knowledge bases, converting beans to repository entities.
 * saveRule is an upsert keyed on the rule id: it keeps an earlier creation time and always
 * refreshes updatedAt. toggleRuleStatus rewrites only the status, as the ACTIVE or INACTIVE enum
 * name. Lookups return beans, and null for an unknown id.
 */
package com.solberix.plugin.dora.agent.service.knowledge.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseRuleEntity;
import com.solberix.plugin.conversation.repository.KnowledgeBaseRuleRepo;
import com.solberix.plugin.dora.agent.bean.KnowledegeBaseRuleBean;
import com.solberix.plugin.dora.agent.bean.enums.BusinessRuleStatus;
import com.solberix.plugin.dora.agent.service.knowledge.KnowledgeBaseRuleService;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 知识库业务规则服务
 */
@AutoBind
public class FineKnowledgeBaseRuleService implements KnowledgeBaseRuleService {
    /**
     * The repository is obtained once from ConversationContext at construction and shared by all
     * methods.
     */
    private final KnowledgeBaseRuleRepo knowledgeBaseRuleRepo = ConversationContext.getBean(KnowledgeBaseRuleRepo.class);

    @Override
    public List<KnowledegeBaseRuleBean> getRulesByKnowledgeBaseId(String knowledgeBaseId) {
        return knowledgeBaseRuleRepo.findByKnowledgeBaseId(knowledgeBaseId)
                .stream()
                .map(KnowledegeBaseRuleBean::fromEntity)
                .collect(Collectors.toList());
    }

    @Override
    public void saveRule(KnowledegeBaseRuleBean ruleBean) {
        // A bean with a null id is ignored, so callers must assign the id before saving because no
        // id is generated here.
        if (ruleBean != null && ruleBean.getId() != null) {
            KnowledgeBaseRuleEntity entity = ruleBean.toEntity();
            
            // 保留创建时间：如果实体中没有 createdAt，尝试从已存在的规则中获取
            if (entity.getCreatedAt() == null) {
                // The repository is only queried when the bean arrives without createdAt. A bean
                // that carries one keeps it as given.
                KnowledgeBaseRuleEntity existing = knowledgeBaseRuleRepo.findById(ruleBean.getId());
                if (existing != null && existing.getCreatedAt() != null) {
                    entity.setCreatedAt(existing.getCreatedAt());
                } else {
                    // 新规则，设置创建时间为当前时间
                    entity.setCreatedAt(System.currentTimeMillis());
                }
            }
            
            // 更新更新时间
            entity.setUpdatedAt(System.currentTimeMillis());
            knowledgeBaseRuleRepo.save(entity);
        }
    }

    @Override
    public void removeRule(String ruleId) {
        knowledgeBaseRuleRepo.remove(ruleId);
    }

    @Override
    public void toggleRuleStatus(String ruleId, boolean enabled) {
        // An unknown rule id is a silent no-op. The stored entity itself is changed and saved, so
        // fields other than status and updatedAt stay as they were.
        KnowledgeBaseRuleEntity entity = knowledgeBaseRuleRepo.findById(ruleId);
        if (entity != null) {
            entity.setStatus(enabled ? BusinessRuleStatus.ACTIVE.name() : BusinessRuleStatus.INACTIVE.name());
            entity.setUpdatedAt(System.currentTimeMillis());
            knowledgeBaseRuleRepo.save(entity);
        }
    }

    @Override
    public KnowledegeBaseRuleBean getRuleById(String ruleId) {
        KnowledgeBaseRuleEntity entity = knowledgeBaseRuleRepo.findById(ruleId);
        // Returns null rather than throwing when the id is unknown.
        return entity != null ? KnowledegeBaseRuleBean.fromEntity(entity) : null;
    }
}
