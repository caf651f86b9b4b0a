/*
 * Converts a knowledge base rule bean to and from a Lombok API bean. Both directions copy the same
 * nine fields, so running fromBean and then toBean gives a bean with equal values in those nine
 * fields.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.KnowledegeBaseRuleBean;
import com.solberix.plugin.dora.agent.bean.enums.BusinessRuleStatus;
import com.solberix.plugin.dora.agent.bean.enums.BusinessRuleType;
import lombok.Data;

/**
 * A business rule of a knowledge space as the API shows it.
 */
@Data
public class BusinessRuleDTO {

    private String id;
    private String knowledgeBaseId;
    private BusinessRuleType type;
    private String instruction;
    private String scope;
    private BusinessRuleStatus status;
    private String attachmentId;
    private Long createdAt;
    private Long updatedAt;

    public static BusinessRuleDTO fromBean(KnowledegeBaseRuleBean bean) {
        // A null bean gives null, not an empty DTO.
        if (bean == null) {
            return null;
        }
        BusinessRuleDTO dto = new BusinessRuleDTO();
        dto.setId(bean.getId());
        dto.setKnowledgeBaseId(bean.getKnowledgeBaseId());
        dto.setType(bean.getType());
        dto.setInstruction(bean.getInstruction());
        dto.setScope(bean.getScope());
        dto.setStatus(bean.getStatus());
        dto.setAttachmentId(bean.getAttachmentId());
        dto.setCreatedAt(bean.getCreatedAt());
        dto.setUpdatedAt(bean.getUpdatedAt());
        return dto;
    }

    /**
     * Builds a new bean on every call from whatever this DTO holds, so fields left null here stay
     * null on the bean. A field added to fromBean must also be added here, or the round trip will
     * drop it.
     */
    public KnowledegeBaseRuleBean toBean() {
        KnowledegeBaseRuleBean bean = new KnowledegeBaseRuleBean();
        bean.setId(id);
        bean.setKnowledgeBaseId(knowledgeBaseId);
        bean.setType(type);
        bean.setInstruction(instruction);
        bean.setScope(scope);
        bean.setStatus(status);
        bean.setAttachmentId(attachmentId);
        bean.setCreatedAt(createdAt);
        bean.setUpdatedAt(updatedAt);
        return bean;
    }
}
