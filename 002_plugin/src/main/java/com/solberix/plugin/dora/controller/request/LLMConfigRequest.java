/*
 * Holds an LLM config as the client sent it. normalize cleans its text fields and toBean turns it
 * into an LLMConfigBean, so call normalize first if blank text must reach the bean as null.
 */
package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.enums.LLMConfigProviderEnum;
import lombok.Data;

/**
 * Body of an LLM config save or model list request.
 */
@Data
public class LLMConfigRequest {

    private String id;
    private String name;
    private LLMConfigProviderEnum protocol;
    private String apiKey;
    private String endPoint;
    private String apiVersion;
    private Integer contextWindowTokens;
    private String scope;

    /**
     * Trims the text fields; blank ones become null.
     */
    public void normalize() {
        id = trimToNull(id);
        name = trimToNull(name);
        apiKey = trimToNull(apiKey);
        endPoint = trimToNull(endPoint);
        apiVersion = trimToNull(apiVersion);
        scope = trimToNull(scope);
    }

    /**
     * Copies every field as it is; the protocol enum goes over as its constant name, and a null
     * protocol stays null.
     */
    public LLMConfigBean toBean() {
        return LLMConfigBean.builder()
                .id(id)
                .name(name)
                .protocol(protocol == null ? null : protocol.name())
                .apiKey(apiKey)
                .endPoint(endPoint)
                .apiVersion(apiVersion)
                .contextWindowTokens(contextWindowTokens)
                .scope(scope)
                .build();
    }

    /**
     * For example "  abc  " gives "abc", and "   " gives null.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
