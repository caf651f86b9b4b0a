/*
 * Maps an MCP server config bean to an API bean and back. Both directions carry the same thirteen
 * fields, so a round trip keeps each of them whatever the transport. fromBean returns null for a
 * null bean.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.MCPConfigBean;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * An MCP server config as the API shows it.
 */
@Data
public class MCPConfigDTO {

    private String id;
    private String name;
    private String description;
    private String transport;
    private String url;
    private Map<String, String> headers;
    private String command;
    private List<String> args;
    private Map<String, String> envs;
    private Map<String, Object> oauthConfig;
    /**
     * Boxed, so null stands for unset and is distinct from false.
     */
    private Boolean enabled;
    private Long createdAt;
    private Long updatedAt;

    public static MCPConfigDTO fromBean(MCPConfigBean bean) {
        if (bean == null) {
            return null;
        }
        MCPConfigDTO dto = new MCPConfigDTO();
        dto.setId(bean.getId());
        dto.setName(bean.getName());
        dto.setDescription(bean.getDescription());
        dto.setTransport(bean.getTransport());
        dto.setUrl(bean.getUrl());
        dto.setHeaders(bean.getHeaders());
        dto.setCommand(bean.getCommand());
        dto.setArgs(bean.getArgs());
        dto.setEnvs(bean.getEnvs());
        dto.setOauthConfig(bean.getOauthConfig());
        dto.setEnabled(bean.getEnabled());
        dto.setCreatedAt(bean.getCreatedAt());
        dto.setUpdatedAt(bean.getUpdatedAt());
        return dto;
    }

    /**
     * Builds a new bean on each call and passes all thirteen fields to the builder, matching
     * fromBean field for field, so a field added to one method must be added to the other.
     */
    public MCPConfigBean toBean() {
        return MCPConfigBean.builder()
                .id(id)
                .name(name)
                .description(description)
                .transport(transport)
                .url(url)
                .headers(headers)
                .command(command)
                .args(args)
                .envs(envs)
                .oauthConfig(oauthConfig)
                .enabled(enabled)
                .createdAt(createdAt)
                .updatedAt(updatedAt)
                .build();
    }
}
