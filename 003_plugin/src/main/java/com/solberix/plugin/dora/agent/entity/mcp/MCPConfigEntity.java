/*
 * JPA entity for one MCP server: a transport name, columns for network access (url, headers) and
 * for a local command (command, args, envs), OAuth settings, and an enabled flag. The transport
 * text can be parsed with MCPTransportTypeEnum.fromString, which ignores case and surrounding
 * whitespace.
 */
package com.solberix.plugin.dora.agent.entity.mcp;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * MCP 服务配置实体。参数、环境变量、请求头和 OAuth 配置以 JSON 文本存储。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_mcp_config")
public class MCPConfigEntity extends BaseEntity {

    @Column(name = "name", length = 255)
    private String name;

    @Column(name = "description", length = 65536)
    private String description;

    /** MCPTransportTypeEnum 的名称 */
    @Column(name = "transport", length = 32)
    private String transport;

    /**
     * The url and command columns are separate and each capped at 2048 characters.
     */
    @Column(name = "url", length = 2048)
    private String url;

    /**
     * Headers, args, envs and oauthConfig are JSON text, each allowing 65536 characters.
     */
    @Column(name = "headers", length = 65536)
    private String headers;

    @Column(name = "command", length = 2048)
    private String command;

    @Column(name = "args", length = 65536)
    private String args;

    @Column(name = "envs", length = 65536)
    private String envs;

    @Column(name = "oauth_config", length = 65536)
    private String oauthConfig;

    /**
     * Boxed Boolean, so a row can hold null as well as true or false.
     */
    @Column(name = "enabled")
    private Boolean enabled;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
