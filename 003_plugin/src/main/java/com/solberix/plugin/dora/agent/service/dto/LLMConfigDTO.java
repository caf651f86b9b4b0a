/*
 * Carries an LLM connection configuration between the stored bean and callers. fromBean copies the
 * bean's fields, turns the protocol string into the enum and puts a fixed mask in place of the
 * key. toBean goes the other way: it writes the enum's name back as the protocol and turns blank
 * strings into nulls. normalize cleans the same strings in place.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.enums.LLMConfigProviderEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LLMConfigDTO {
    private String id;
    private LLMConfigProviderEnum protocol;
    private String name;
    private String apiKey;
    private String endPoint;
    private String apiVersion;
    private Integer contextWindowTokens;
    private String scope;
    private String createdBy;
    private boolean editable;
    private boolean deletable;

    /**
     * A null bean gives null, and a null protocol stays null instead of being passed to
     * fromString.
     */
    public static LLMConfigDTO fromBean(LLMConfigBean bean) {
        if (bean == null) {
            return null;
        }
        // the stored key is never handed out; a fixed mask takes its place
        return LLMConfigDTO
                .builder()
                .id(bean.getId())
                .protocol(bean.getProtocol() == null ? null : LLMConfigProviderEnum.fromString(bean.getProtocol()))
                .name(bean.getName())
                .apiKey("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7")
                .endPoint(bean.getEndPoint())
                .apiVersion(bean.getApiVersion())
                .contextWindowTokens(bean.getContextWindowTokens())
                .scope(bean.getScope())
                .createdBy(bean.getCreatedBy())
                .editable(bean.isEditable())
                .deletable(bean.isDeletable())
                .build();
    }

    /**
     * Only id, protocol, name, apiKey, endPoint, apiVersion, contextWindowTokens and scope are set
     * here. createdBy, editable and deletable are not copied into the bean.
     */
    public LLMConfigBean toBean() {
        return LLMConfigBean
                .builder()
                .id(trimToNull(id))
                .protocol(protocol == null ? null : protocol.name())
                .name(trimToNull(name))
                .apiKey(trimToNull(apiKey))
                .endPoint(trimToNull(endPoint))
                .apiVersion(trimToNull(apiVersion))
                .contextWindowTokens(contextWindowTokens)
                .scope(trimToNull(scope))
                .build();
    }

    /**
     * Trims in place and also covers createdBy, which toBean drops. protocol, contextWindowTokens
     * and both flags are left as they are.
     */
    public void normalize() {
        this.id = trimToNull(this.id);
        this.name = trimToNull(this.name);
        this.apiKey = trimToNull(this.apiKey);
        this.endPoint = trimToNull(this.endPoint);
        this.apiVersion = trimToNull(this.apiVersion);
        this.scope = trimToNull(this.scope);
        this.createdBy = trimToNull(this.createdBy);
    }

    /**
     * Trims both ends and maps null, empty or whitespace-only input to null: "  abc " becomes
     * "abc", while "" and "   " become null.
     */
    private static String trimToNull(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }
}
