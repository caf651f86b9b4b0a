/*
 * Maps a knowledge base bean to an API bean and back. fromBean copies the descriptive fields, the
 * rule and document counts and the editable flag. toBean rebuilds only the descriptive fields, so
 * the counts, editable and files do not travel back to the bean.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;
import lombok.Data;

import java.util.List;

/**
 * A knowledge space as the API shows it; files are filled in for the detail view.
 */
@Data
public class KnowledgeHubSpaceDTO {

    private String id;
    private String name;
    private String description;
    private String icon;
    private String scope;
    private String createdBy;
    private Long createdAt;
    private Long updatedAt;
    private int rulesCount;
    private int documentsCount;
    private boolean editable;
    /**
     * fromBean never sets this, so it stays null until a caller fills it in.
     */
    private List<KnowledgeHubFileDTO> files;

    public static KnowledgeHubSpaceDTO fromBean(KnowledgeBaseBean bean) {
        if (bean == null) {
            return null;
        }
        KnowledgeHubSpaceDTO dto = new KnowledgeHubSpaceDTO();
        dto.setId(bean.getId());
        dto.setName(bean.getName());
        dto.setDescription(bean.getDescription());
        dto.setIcon(bean.getIcon());
        dto.setScope(bean.getScope());
        dto.setCreatedBy(bean.getCreatedBy());
        dto.setCreatedAt(bean.getCreatedAt());
        dto.setUpdatedAt(bean.getUpdatedAt());
        dto.setRulesCount(bean.getRulesCount());
        dto.setDocumentsCount(bean.getDocumentsCount());
        dto.setEditable(bean.isEditable());
        return dto;
    }

    /**
     * Passes only id, name, description, icon, scope, creator and the two times to the bean's
     * builder, so the counts and editable are not taken from this DTO.
     */
    public KnowledgeBaseBean toBean() {
        return KnowledgeBaseBean.builder()
                .id(id)
                .name(name)
                .description(description)
                .icon(icon)
                .scope(scope)
                .createdBy(createdBy)
                .createdAt(createdAt)
                .updatedAt(updatedAt)
                .build();
    }
}
