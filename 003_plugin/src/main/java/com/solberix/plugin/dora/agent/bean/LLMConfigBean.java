/*
 * Carries one language-model connection setting and maps it onto LLMConfigEntity and back. Three
 * names differ between the two sides: protocol maps to provider, endPoint to apiEndpoint, and the
 * rest match by name.
 */
package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.dora.agent.entity.llm.LLMConfigEntity;
import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class LLMConfigBean {
    private String id;

    private String protocol;

    private String name;

    private String apiKey;

    private String endPoint;

    private String apiVersion;

    private Integer contextWindowTokens;

    private String scope;

    private String createdBy;

    /**
     * Like deletable, this flag exists only on the bean: toEntity drops it, and fromEntity leaves
     * it at the builder's default of false, so any true value has to be set after conversion.
     */
    private boolean editable;

    private boolean deletable;

    public LLMConfigEntity toEntity() {
        LLMConfigEntity entity = new LLMConfigEntity();
        entity.setId(this.id);
        entity.setProvider(this.protocol);
        entity.setName(this.name);
        entity.setApiKey(this.apiKey);
        entity.setApiEndpoint(this.endPoint);
        entity.setApiVersion(this.apiVersion);
        entity.setContextWindowTokens(this.contextWindowTokens);
        entity.setScope(this.scope);
        entity.setCreatedBy(this.createdBy);
        return entity;
    }

    /**
     * Returns null for a null entity; otherwise copies the persisted fields back, reversing the
     * renames done in toEntity.
     */
    public static LLMConfigBean fromEntity(LLMConfigEntity entity) {
        if (entity == null) {
            return null;
        }
        return LLMConfigBean.builder()
                .id(entity.getId())
                .protocol(entity.getProvider())
                .name(entity.getName())
                .apiKey(entity.getApiKey())
                .endPoint(entity.getApiEndpoint())
                .apiVersion(entity.getApiVersion())
                .contextWindowTokens(entity.getContextWindowTokens())
                .scope(entity.getScope())
                .createdBy(entity.getCreatedBy())
                .build();
    }
}
