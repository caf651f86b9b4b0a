/*
 * JPA entity for one model connection: the provider, a name, the endpoint, API key and version,
 * the context window size, a scope, the creator and timestamps. The provider text can be parsed
 * with LLMConfigProviderEnum.fromString, so "azure" gives AZURE and unknown text gives null.
 */
package com.solberix.plugin.dora.agent.entity.llm;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 大模型连接配置实体（协议、地址、密钥、上下文窗口）。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "fine_dora_llm_config")
public class LLMConfigEntity extends BaseEntity {

    /** 协议 / 提供方，对应 LLMConfigBean 的 protocol */
    @Column(name = "provider", length = 64)
    private String provider;

    @Column(name = "name", length = 255)
    private String name;

    /**
     * The key column allows up to 2048 characters.
     */
    @Column(name = "api_key", length = 2048)
    private String apiKey;

    @Column(name = "api_endpoint", length = 1024)
    private String apiEndpoint;

    /**
     * Version text, used by the AZURE protocol, which sends an api-version.
     */
    @Column(name = "api_version", length = 64)
    private String apiVersion;

    /**
     * Nullable Integer token count for the model's context window.
     */
    @Column(name = "context_window_tokens")
    private Integer contextWindowTokens;

    /**
     * Scope text of up to 64 characters, separate from createdBy.
     */
    @Column(name = "scope", length = 64)
    private String scope;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
