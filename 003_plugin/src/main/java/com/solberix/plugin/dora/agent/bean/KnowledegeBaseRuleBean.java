/*
 * Converts a knowledge-base rule between its business form and the entity row. In the business
 * form, type and status are enums; in the row, both are stored as enum names. toEntity writes
 * name() or null. fromEntity reads them back through toEnum, which trims the text and maps blank
 * or unrecognised names to null instead of throwing. All other fields are copied one to one.
 */
package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseRuleEntity;
import com.solberix.plugin.dora.agent.bean.enums.BusinessRuleStatus;
import com.solberix.plugin.dora.agent.bean.enums.BusinessRuleType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 知识库中的一条规则。与 KnowledgeBaseRuleEntity 区分：Entity 面向持久化（枚举存名称），Bean 面向业务。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowledegeBaseRuleBean {

    private String id;

    private String knowledgeBaseId;

    private BusinessRuleType type;

    /** 规则说明 */
    private String instruction;

    private String scope;

    private BusinessRuleStatus status;

    /** 规则来源附件 id，手工录入的规则为空 */
    private String attachmentId;

    private Long createdAt;

    private Long updatedAt;

    public KnowledgeBaseRuleEntity toEntity() {
        KnowledgeBaseRuleEntity entity = new KnowledgeBaseRuleEntity();
        entity.setId(this.id);
        entity.setKnowledgeBaseId(this.knowledgeBaseId);
        // name() is the exact text that toEnum later passes to Enum.valueOf, so stored values
        // round-trip unchanged.
        entity.setType(this.type == null ? null : this.type.name());
        entity.setInstruction(this.instruction);
        entity.setScope(this.scope);
        entity.setStatus(this.status == null ? null : this.status.name());
        entity.setAttachmentId(this.attachmentId);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);
        return entity;
    }

    /**
     * A null entity gives a null bean. Unknown type or status names read back as null.
     */
    public static KnowledegeBaseRuleBean fromEntity(KnowledgeBaseRuleEntity entity) {
        if (entity == null) {
            return null;
        }
        // Only the two enum fields pass through toEnum; nothing else is parsed or validated.
        return KnowledegeBaseRuleBean.builder()
                .id(entity.getId())
                .knowledgeBaseId(entity.getKnowledgeBaseId())
                .type(toEnum(BusinessRuleType.class, entity.getType()))
                .instruction(entity.getInstruction())
                .scope(entity.getScope())
                .status(toEnum(BusinessRuleStatus.class, entity.getStatus()))
                .attachmentId(entity.getAttachmentId())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * After trimming, Enum.valueOf needs the exact, case-sensitive constant name, so a name in a
     * different case yields null. Catching IllegalArgumentException keeps one bad stored value
     * from failing the whole read.
     */
    private static <E extends Enum<E>> E toEnum(Class<E> type, String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        try {
            return Enum.valueOf(type, name.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
