/*
 * Maps an MCP server configuration between the business form and MCPConfigEntity, where headers,
 * args, envs and oauthConfig are stored as JSON text. Both directions use fastjson2 through the
 * private toJson and fromJson, unlike AgentBean and SkillBean, which go through CopilotUtils and
 * UnicodeUtil. Which of url/headers or command/args/envs apply depends on transport, but the
 * conversion copies all of them regardless.
 */
package com.solberix.plugin.dora.agent.bean;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.TypeReference;
import com.solberix.plugin.dora.agent.entity.mcp.MCPConfigEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * MCP 服务配置 Bean。与 MCPConfigEntity 区分：Entity 面向持久化（集合字段为 JSON 文本），Bean 面向业务。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MCPConfigBean {

    private String id;

    private String name;

    private String description;

    /** 传输方式：stdio / sse / http */
    private String transport;

    /** sse / http 的服务地址 */
    private String url;

    private Map<String, String> headers;

    /** stdio 的启动命令 */
    private String command;

    private List<String> args;

    private Map<String, String> envs;

    private Map<String, Object> oauthConfig;

    /**
     * Boxed Boolean copied as is in both directions, so null is kept rather than read as false.
     */
    private Boolean enabled;

    private Long createdAt;

    private Long updatedAt;

    public MCPConfigEntity toEntity() {
        MCPConfigEntity entity = new MCPConfigEntity();
        entity.setId(this.id);
        entity.setName(this.name);
        entity.setDescription(this.description);
        entity.setTransport(this.transport);
        entity.setUrl(this.url);
        // A null map gives a null column, but an empty map is still serialised, so null and empty
        // stay distinct in storage.
        entity.setHeaders(toJson(this.headers));
        entity.setCommand(this.command);
        entity.setArgs(toJson(this.args));
        entity.setEnvs(toJson(this.envs));
        entity.setOauthConfig(toJson(this.oauthConfig));
        entity.setEnabled(this.enabled);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);
        return entity;
    }

    /**
     * A null entity gives a null bean.
     */
    public static MCPConfigBean fromEntity(MCPConfigEntity entity) {
        if (entity == null) {
            return null;
        }
        return MCPConfigBean.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .transport(entity.getTransport())
                .url(entity.getUrl())
                .headers(fromJson(entity.getHeaders(), new TypeReference<Map<String, String>>() { }))
                .command(entity.getCommand())
                .args(fromJson(entity.getArgs(), new TypeReference<List<String>>() { }))
                .envs(fromJson(entity.getEnvs(), new TypeReference<Map<String, String>>() { }))
                .oauthConfig(fromJson(entity.getOauthConfig(), new TypeReference<Map<String, Object>>() { }))
                .enabled(entity.getEnabled())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    private static String toJson(Object value) {
        return value == null ? null : JSON.toJSONString(value);
    }

    /**
     * Null, empty or blank text returns null before parsing. Malformed JSON is not caught, so the
     * fastjson2 exception reaches the caller of fromEntity.
     */
    private static <T> T fromJson(String text, TypeReference<T> type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, type);
    }
}
