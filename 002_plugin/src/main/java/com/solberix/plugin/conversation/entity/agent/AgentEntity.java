/*
 * Maps an agent to fine_ai_agent: its name, look and type, prompts and safety text, LLM config id,
 * publish targets and flags, settings for an external vendor endpoint, and audit fields. Short ids
 * and enum-like values get 255 characters, and free text or JSON gets 65536. Every field is a
 * String or a boxed type, so any column may be null.
 */
package com.solberix.plugin.conversation.entity.agent;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An agent row: the draft config, and the published config as JSON once published. List and map columns hold JSON.
 */
@Entity
@Table(name = "fine_ai_agent")
@Data
@EqualsAndHashCode(callSuper = false)
public class AgentEntity extends BaseEntity {

    @Column(name = "name", length = 255)
    private String name;

    @Column(name = "description", length = 65536)
    private String description;

    @Column(name = "avatar", length = 65536)
    private String avatar;

    @Column(name = "agent_type", length = 255)
    private String agentType;

    @Column(name = "status", length = 255)
    private String status;

    @Column(name = "published_at")
    private Long publishedAt;

    @Column(name = "published_config", length = 65536)
    private String publishedConfig;

    @Column(name = "system_prompt", length = 65536)
    private String systemPrompt;

    @Column(name = "welcome_message", length = 65536)
    private String welcomeMessage;

    @Column(name = "safety_constraints", length = 65536)
    private String safetyConstraints;

    @Column(name = "llm_config_id", length = 255)
    private String llmConfigId;

    /**
     * This and the following JSON columns are plain Strings; the entity neither parses nor checks
     * them, so their shape is whatever the writing code stores.
     */
    @Column(name = "skill_configs", length = 65536)
    private String skillConfigs;

    @Column(name = "datasource_ids", length = 65536)
    private String datasourceIds;

    @Column(name = "datasource_snapshots", length = 65536)
    private String datasourceSnapshots;

    @Column(name = "knowledge_space_ids", length = 65536)
    private String knowledgeSpaceIds;

    @Column(name = "session_experience_config", length = 65536)
    private String sessionExperienceConfig;

    /**
     * Boolean, not boolean, so a row may hold null here as well as true or false, and callers must
     * handle null before unboxing.
     */
    @Column(name = "publish_to_workspace")
    private Boolean publishToWorkspace;

    @Column(name = "publish_to_standalone_url")
    private Boolean publishToStandaloneUrl;

    /**
     * The column name is given explicitly, so renaming the field leaves the stored column as
     * publish_b_i_entry_ids.
     */
    @Column(name = "publish_b_i_entry_ids", length = 65536)
    private String publishBIEntryIds;

    @Column(name = "enable_builtin_mcp")
    private Boolean enableBuiltinMcp;

    @Column(name = "vendor", length = 255)
    private String vendor;

    @Column(name = "api_url", length = 65536)
    private String apiUrl;

    @Column(name = "api_token", length = 65536)
    private String apiToken;

    @Column(name = "bot_id", length = 255)
    private String botId;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    /**
     * createdAt and updatedAt are set by callers; nothing in this class fills them in.
     */
    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
