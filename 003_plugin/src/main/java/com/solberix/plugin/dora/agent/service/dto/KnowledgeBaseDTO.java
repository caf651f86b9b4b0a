/*
 * Display data for one knowledge space, built from a KnowledgeBaseBean through fromBean or
 * directly through the builder.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 知识库（知识空间）展示信息。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowledgeBaseDTO {
    private String id;
    private String name;
    private String description;
    private String icon;
    /**
     * The counts are primitive and fromBean does not set them, so after that conversion both are 0
     * rather than null.
     */
    private int rulesCount;
    private int documentsCount;

    /**
     * A null bean gives null.
     */
    public static KnowledgeBaseDTO fromBean(KnowledgeBaseBean bean) {
        if (bean == null) {
            return null;
        }
        // Only the four descriptive fields come from the bean.
        return KnowledgeBaseDTO.builder()
                .id(bean.getId())
                .name(bean.getName())
                .description(bean.getDescription())
                .icon(bean.getIcon())
                .build();
    }
}
