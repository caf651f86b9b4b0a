/*
 * Turns a stored agent definition and an IM user into the two maps an agent-core run needs: a
 * per-run context from buildContext and an agent configuration from buildAgentConfig.
 * buildMcpHeaders adds the IM scene header to the MCP auth headers. buildAgentConfig first gathers
 * skills and tool groups, from the agent's configured skills or else from the default catalog, and
 * always adds find-skills. It then attaches per-skill config, knowledge texts, an inline model
 * config, an inline MCP config and a summarization config. Model and MCP settings come from the
 * injected services, and agent and user ids in both maps go through the same slug normalization.
 */
package com.solberix.plugin.dora.im.service.support;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.config.SolbeRixAddressConfig;
import com.solberix.plugin.copilot.CopilotUtils;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.DatasourceRef;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.MCPConfigBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.config.impl.CustomSkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.enums.LLMConfigProviderEnum;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.mcp.McpAuthHeaderBuilder;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgePromptBuilder;
import com.solberix.plugin.dora.agent.service.bridge.SkillScenarioMapping;
import com.solberix.plugin.dora.agent.service.bridge.bean.BridgeSummarizationConfig;
import com.solberix.plugin.dora.agent.service.knowledge.bridge.KnowledgeBridgePayloadAssembler;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.mcp.MCPConfigService;
import com.solberix.plugin.dora.agent.service.skill.DatasourceRefResolver;
import com.solberix.plugin.dora.agent.service.skill.FineAIAvailableSkillCatalog;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 把 SolbeRix 的 Agent 定义转换成 agent-core 可直接使用的运行上下文。
 *
 * <p>结果包含运行时 agent 使用的技能、工具组、知识文本以及内联模型和 MCP 配置。
 * 用户账号和 Agent 标识会被归一化为 agent-core bridge 要求的标识格式。</p>
 */
public class FineImAgentRunContextAssembler {

    /** IM 上下文裁剪策略默认保留的最大轮数。 */
    private static final int DEFAULT_IM_CONTEXT_MAX_ROUNDS = 5;

    /**
     * Loads the agent's model config by id; when null, no model config is resolved, so llm_config
     * is never written.
     */
    private final LLMConfigService llmConfigService;

    /**
     * Loads enabled MCP configs by id; when null, the agent's MCP list is treated as empty.
     */
    private final MCPConfigService mcpConfigService;

    /**
     * When null, knowledge_texts is never written into the agent config.
     */
    private final KnowledgeBridgePayloadAssembler knowledgeBridgePayloadAssembler;

    public FineImAgentRunContextAssembler(LLMConfigService llmConfigService, MCPConfigService mcpConfigService,
                                          KnowledgeBridgePayloadAssembler knowledgeBridgePayloadAssembler) {
        this.llmConfigService = llmConfigService;
        this.mcpConfigService = mcpConfigService;
        this.knowledgeBridgePayloadAssembler = knowledgeBridgePayloadAssembler;
    }

    /**
     * 构建运行上下文对象。
     *
     * @param agentBean agent 定义。
     * @param userId IM 用户在 SolbeRix 中的映射身份。
     * @param fineUserName SolbeRix 登录名。
     * @param locale 用户语言。
     * @param channelType 当前 IM 通道类型。
     * @return 运行上下文。
     */
    public Map<String, Object> buildContext(AgentBean agentBean, String userId, String fineUserName, Locale locale, String channelType) {
        JSONObject context = new JSONObject();
        // A null agent or blank id gets a random "agent-" name, so that name differs on every
        // call.
        context.put("agent_name", normalizeBridgeIdentifier(agentBean == null ? null : agentBean.getId(), "agent"));
        if (locale != null) {
            context.put("locale", locale.toString());
        }
        // The user id is normalized the same way as the agent id, e.g. "Zhang_San" becomes
        // "zhang-san".
        context.put("user_id", normalizeBridgeIdentifier(userId, "user"));
        context.put("thinking_enabled", Boolean.TRUE);
        context.put("plan_mode", Boolean.TRUE);
        context.put("subagent_enabled", Boolean.FALSE);
        context.put("recursion_limit", 10000);
        String solbeRixAddress = resolveSolbeRixAddress();
        // An empty address is left out just like a failed lookup.
        if (StringUtils.isNotEmpty(solbeRixAddress)) {
            context.put("solberix_address", solbeRixAddress);
        }
        // Blank login names are skipped; non-blank ones are written trimmed.
        if (StringUtils.isNotBlank(fineUserName)) {
            context.put("current_bi_user_name", fineUserName.trim());
        }
        context.put("parameters", buildImParameters(channelType));
        return context;
    }

    /**
     * Every IM run carries run_scene and the pruning policy; channel_type is added only when
     * non-blank, and then trimmed.
     */
    private JSONObject buildImParameters(String channelType) {
        JSONObject parameters = new JSONObject();
        parameters.put("run_scene", "IM");
        if (StringUtils.isNotBlank(channelType)) {
            parameters.put("channel_type", channelType.trim());
        }
        parameters.put("im_context_policy", buildImContextPolicy());
        return parameters;
    }

    /**
     * IM 运行参数只声明模型上下文裁剪策略，实际裁剪逻辑由 agent-core 消费。
     */
    private JSONObject buildImContextPolicy() {
        JSONObject policy = new JSONObject();
        policy.put("enabled", Boolean.TRUE);
        // With the default of 5, the policy asks for only the last five rounds to be kept in model
        // context while the displayed history is preserved.
        policy.put("max_rounds", DEFAULT_IM_CONTEXT_MAX_ROUNDS);
        policy.put("mode", "model_context_prune");
        policy.put("preserve_display_history", Boolean.TRUE);
        return policy;
    }

    /**
     * 构建 agent-core 可消费的 agent 配置。
     */
    public Map<String, Object> buildAgentConfig(AgentBean agentBean, UserAuthority userAuthority) {
        JSONObject config = new JSONObject();
        // agentBean must be non-null here: its id, description and skill list are read without a
        // null check.
        config.put("name", normalizeBridgeIdentifier(trimToNull(agentBean.getId()), "agent"));
        config.put("description", agentBean.getDescription() == null ? "" : agentBean.getDescription());
        // 为 agent_config.soul 写入运行时系统提示词
        String fineUserName = resolveFineUserName(userAuthority);
        // fineUserName is null when there is no authority or its user name is blank, and the same
        // value later resolves MCP headers.
        config.put("soul", AgentCoreBridgePromptBuilder.buildRuntimeSoul(agentBean, fineUserName));

        List<String> skills = new ArrayList<>();
        // Seeded with the public tool groups; the linked set keeps first-insertion order and drops
        // duplicates as scenario groups are merged in.
        Set<String> toolGroups = new LinkedHashSet<>(SkillScenarioMapping.PUBLIC_TOOL_GROUPS);
        // A null or empty skill list falls back to the default catalog, so an agent with nothing
        // configured still gets the included skills.
        if (agentBean.getSkillConfigs() != null && !agentBean.getSkillConfigs().isEmpty()) {
            // SolbeRix 已配置技能场景
            collectConfiguredSkills(agentBean, skills, toolGroups);
        } else {
            // SolbeRix 未配置技能场景（null 或空数组），加载默认可用技能目录
            collectDefaultAvailableSkills(agentBean, skills, toolGroups);
        }
        // Runs after collection, so find-skills ends up last unless it was already added earlier.
        ensureFindSkillsAvailable(skills, toolGroups);
        if (!skills.isEmpty()) {
            config.put("skills", skills);
        }
        config.put("tool_groups", new ArrayList<>(toolGroups));
        // Entries are keyed by the trimmed skill id, so a later skill with the same trimmed id
        // replaces an earlier one; custom skills are keyed by their bean id here, not by
        // customSkillId.
        JSONObject skillConfig = new JSONObject();
        if (agentBean.getSkillConfigs() != null) {
            for (SkillBean skillBean : agentBean.getSkillConfigs()) {
                if (skillBean != null && StringUtils.isNotBlank(skillBean.getId())) {
                    List<DatasourceRef> datasourceRefs = DatasourceRefResolver.resolve(skillBean.getDatasourceIds());
                    // The resolved datasource refs are stored on the skill bean itself before it
                    // is serialized, so the serialized entry carries them.
                    skillBean.setDatasourceRefs(datasourceRefs);
                    // Serialized through CopilotUtils and parsed back so each entry is a plain
                    // JSON object.
                    skillConfig.put(skillBean.getId().trim(), JSON.parseObject(CopilotUtils.write(skillBean)));
                }
            }
        }
        if (!skillConfig.isEmpty()) {
            config.put("skill_config", skillConfig);
        }
        appendKnowledgeTexts(config, agentBean);
        // One lookup feeds both llm_config and the summarization config below.
        LLMConfigBean llmConfigBean = resolveLLMConfig(agentBean);
        JSONObject llmConfig = buildInlineLlmConfig(llmConfigBean);
        if (llmConfig != null) {
            config.put("llm_config", llmConfig);
        }
        JSONObject mcpConfig = buildInlineMcpConfig(agentBean, fineUserName);
        if (mcpConfig != null) {
            config.put("mcp_config", mcpConfig);
        }
        // 按模型名称和上下文窗口生成摘要配置
        config.put("summarization", BridgeSummarizationConfig.forModel(
                llmConfigBean == null ? null : llmConfigBean.getName(),
                llmConfigBean == null ? null : llmConfigBean.getContextWindowTokens())
                .toJson());
        // summarization is always written; without a model config it is built from a null name and
        // a null context window.
        return config;
    }

    public Map<String, String> buildMcpHeaders(String userId, String agentId) {
        // Both ids are trimmed, so neither may be null; the scene header is put on top of the
        // builder's auth headers.
        Map<String, String> headers = McpAuthHeaderBuilder.build(userId.trim(), agentId.trim());
        headers.put("X-Agent-Run-Scene", "IM");
        return headers;
    }

    /**
     * 汇总显式配置的技能。
     *
     * <p>优先使用内置 skill 的原始 id；如果原始 id 不在可用技能目录中，
     * 再退回场景映射中的 skill 名称。找到场景映射时合并其工具组。</p>
     */
    private void collectConfiguredSkills(AgentBean agentBean, List<String> skills, Set<String> toolGroups) {
        // For each skill, custom skills are handled first and skip the rest; otherwise a catalog
        // id is added as is, and a scenario from the category, or else looked up from the id, can
        // supply a fallback skill name and tool groups.
        for (SkillBean skillBean : agentBean.getSkillConfigs()) {
            if (skillBean == null) {
                continue;
            }
            // 自定义场景转换
            if (collectAsCustomSkill(skillBean, skills, toolGroups)) {
                continue;
            }
            String skillId = trimToNull(skillBean.getId());
            // Example: an id known to the catalog is added as the skill name, and its mapping then
            // only contributes tool groups.
            if (skillId != null && FineAIAvailableSkillCatalog.contains(skillId)) {
                addBridgeSkill(skills, skillId);
            }
            SkillScenarioType scenario = skillBean.getCategory();
            if (scenario == null && skillId != null) {
                scenario = FineAIAvailableSkillCatalog.resolveScenario(skillId);
            }
            SkillScenarioMapping mapping = scenario == null ? null : SkillScenarioMapping.get(scenario);
            // The mapping's skill stands in only when the id is missing or unknown to the catalog,
            // so a skill with an unknown id but a known category still adds that scenario's skill.
            if ((skillId == null || !FineAIAvailableSkillCatalog.contains(skillId)) && mapping != null) {
                addBridgeSkill(skills, mapping.getSkill());
            }
            if (mapping != null) {
                toolGroups.addAll(mapping.getToolGroups());
            }
        }
    }

    /**
     * 自定义技能作为外部自定义技能，把 {@code customSkillId} 当作技能名加入运行时，
     * 并追加"技能制作"场景的工具组。
     */
    private boolean collectAsCustomSkill(SkillBean skillBean, List<String> skills, Set<String> toolGroups) {
        // Returning false lets a custom skill without a CustomSkillCustomConfig or without a
        // non-blank customSkillId fall through to the built-in handling in the caller.
        if (!SkillType.CUSTOM.equals(skillBean.getSkillType())) {
            return false;
        }
        SkillCustomConfig customConfig = skillBean.getSkillCustomConfig();
        if (!(customConfig instanceof CustomSkillCustomConfig)) {
            return false;
        }
        String customSkillId = trimToNull(((CustomSkillCustomConfig) customConfig).getCustomSkillId());
        if (customSkillId == null) {
            return false;
        }
        addBridgeSkill(skills, customSkillId);
        // Every custom skill contributes the tool groups of the skill-creator scenario, whatever
        // its own category is.
        SkillScenarioMapping mapping = SkillScenarioMapping.get(SkillScenarioType.SKILL_CREATOR);
        if (mapping != null) {
            toolGroups.addAll(mapping.getToolGroups());
        }
        return true;
    }

    /**
     * 把 SolbeRix 知识空间内容预组装为 agent-core 可直接消费的知识文本，并写入
     * {@code agent_config.knowledge_texts}。
     */
    private void appendKnowledgeTexts(JSONObject agentConfig, AgentBean agentBean) {
        // A null assembler or agent writes nothing.
        if (knowledgeBridgePayloadAssembler == null || agentBean == null) {
            return;
        }
        List<String> knowledgeTexts = knowledgeBridgePayloadAssembler.buildKnowledgeTexts(
                agentBean.getKnowledgeSpaceIds());
        // A null or empty result leaves the key out instead of writing an empty list.
        if (knowledgeTexts == null || knowledgeTexts.isEmpty()) {
            return;
        }
        agentConfig.put("knowledge_texts", new ArrayList<>(knowledgeTexts));
    }

    /**
     * 没有显式 skill 配置时，从 SolbeRix 维护的默认可见技能目录加载。
     */
    private void collectDefaultAvailableSkills(AgentBean agentBean, List<String> skills, Set<String> toolGroups) {
        // An exception stops the loop and is logged; skills added before it stay, and the run
        // continues with that partial list plus find-skills.
        try {
            for (String skillId : FineAIAvailableSkillCatalog.getIncludedSkillIds()) {
                if (StringUtils.isBlank(skillId)) {
                    continue;
                }
                addBridgeSkill(skills, skillId.trim());
                // Each default skill also merges the tool groups of its resolved scenario, when
                // one is found.
                SkillScenarioType scenario = FineAIAvailableSkillCatalog.resolveScenario(skillId);
                SkillScenarioMapping mapping = scenario == null ? null : SkillScenarioMapping.get(scenario);
                if (mapping != null) {
                    toolGroups.addAll(mapping.getToolGroups());
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load default available skills failed, agentId={}",
                    agentBean == null ? null : agentBean.getId(), e);
        }
    }

    /**
     * 确保技能搜索能力一直可用。
     *
     * <p>无论配置如何，都把 {@code find-skills} 作为兜底技能加入，并合并其场景工具组。</p>
     */
    private void ensureFindSkillsAvailable(List<String> skills, Set<String> toolGroups) {
        // Deduplication in addBridgeSkill keeps it from appearing twice when it is already
        // configured or part of the default catalog.
        addBridgeSkill(skills, "find-skills");
        SkillScenarioType scenario = FineAIAvailableSkillCatalog.resolveScenario("find-skills");
        SkillScenarioMapping mapping = scenario == null ? null : SkillScenarioMapping.get(scenario);
        if (mapping != null) {
            toolGroups.addAll(mapping.getToolGroups());
        }
    }

    /**
     * 统一写入 skill 名称，内置 skill 和自定义 skill 最终都走这一层去重。
     *
     * @param skills 已收集的技能名称列表。
     * @param skill 待添加的技能名称。
     */
    private void addBridgeSkill(List<String> skills, String skill) {
        // Blank names are dropped, and the contains check keeps each name once in order of first
        // appearance.
        String value = trimToNull(skill);
        if (value != null && !skills.contains(value)) {
            skills.add(value);
        }
    }

    /**
     * 把 SolbeRix 内部 MCP 配置转换成 agent-core 的 inline mcp_config。
     *
     * <p>没有可用 MCP 配置且启用内置 MCP 时不下发配置。server key 优先使用 name，
     * 缺少 name 时退回 id。</p>
     */
    private JSONObject buildInlineMcpConfig(AgentBean agentBean, String fineUserName) {
        List<MCPConfigBean> mcpConfigs = resolveMcpConfigs(agentBean);
        boolean builtinEnabled = agentBean != null && agentBean.isEnableBuiltinMcp();
        // With no configs and builtin on, null is returned and mcp_config is omitted; with no
        // configs and builtin off, an empty server map is still sent so that builtin_enabled false
        // reaches agent-core.
        if ((mcpConfigs == null || mcpConfigs.isEmpty()) && builtinEnabled) {
            return null;
        }
        JSONObject config = new JSONObject();
        config.put("builtin_enabled", builtinEnabled);
        JSONObject servers = new JSONObject();
        if (mcpConfigs != null) {
            for (MCPConfigBean mcpConfigBean : mcpConfigs) {
                if (mcpConfigBean == null) {
                    continue;
                }
                // The server key is the trimmed name, else the trimmed id; entries with neither
                // are dropped, and a repeated key keeps the last entry.
                String serverName = trimToNull(mcpConfigBean.getName());
                if (serverName == null) {
                    serverName = trimToNull(mcpConfigBean.getId());
                }
                if (serverName == null) {
                    continue;
                }
                servers.put(serverName, buildMcpServerJson(mcpConfigBean, fineUserName));
            }
        }
        config.put("servers", servers);
        return config;
    }

    private List<MCPConfigBean> resolveMcpConfigs(AgentBean agentBean) {
        // Every failure path returns an empty list rather than null, and exceptions from the
        // service are logged with the agent id.
        if (mcpConfigService == null) {
            return new ArrayList<>();
        }
        try {
            if (agentBean == null || agentBean.getMcpConfigIds() == null || agentBean.getMcpConfigIds().isEmpty()) {
                return new ArrayList<>();
            }
            return mcpConfigService.getEnabledMCPConfigsByIds(agentBean.getMcpConfigIds());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load inline MCP configs failed, agentId={}",
                    agentBean == null ? null : agentBean.getId(), e);
            return new ArrayList<>();
        }
    }

    private JSONObject buildMcpServerJson(MCPConfigBean mcpConfigBean, String fineUserName) {
        JSONObject server = new JSONObject();
        // Only an explicit FALSE disables the server; a null flag counts as enabled.
        server.put("enabled", !Boolean.FALSE.equals(mcpConfigBean.getEnabled()));
        String transport = trimToNull(mcpConfigBean.getTransport());
        if (transport != null) {
            // Lowercased with Locale.ROOT, so "HTTP" becomes "http" whatever the default locale
            // is.
            server.put("type", transport.toLowerCase(Locale.ROOT));
        }
        if (StringUtils.isNotBlank(mcpConfigBean.getDescription())) {
            server.put("description", mcpConfigBean.getDescription());
        }
        if (StringUtils.isNotBlank(mcpConfigBean.getUrl())) {
            server.put("url", mcpConfigBean.getUrl());
        }
        // Headers are resolved with the SolbeRix user name, so the same MCP config may produce
        // different headers per user.
        Map<String, String> headers = McpAuthHeaderBuilder.resolveConfigHeaders(mcpConfigBean.getHeaders(), fineUserName);
        if (headers != null && !headers.isEmpty()) {
            server.put("headers", headers);
        }
        if (StringUtils.isNotBlank(mcpConfigBean.getCommand())) {
            server.put("command", mcpConfigBean.getCommand());
        }
        // args, env and oauth are written only when non-null and non-empty, so absent keys mean
        // none were configured.
        if (mcpConfigBean.getArgs() != null && !mcpConfigBean.getArgs().isEmpty()) {
            server.put("args", mcpConfigBean.getArgs());
        }
        if (mcpConfigBean.getEnvs() != null && !mcpConfigBean.getEnvs().isEmpty()) {
            server.put("env", mcpConfigBean.getEnvs());
        }
        if (mcpConfigBean.getOauthConfig() != null && !mcpConfigBean.getOauthConfig().isEmpty()) {
            server.put("oauth", mcpConfigBean.getOauthConfig());
        }
        return server;
    }

    private String resolveFineUserName(UserAuthority userAuthority) {
        // Returns null for a missing authority or blank name, otherwise the trimmed name.
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserName())) {
            return null;
        }
        return userAuthority.getUserName().trim();
    }

    /**
     * 构建 agent-core 内联模型配置。
     *
     * <p>只支持 OpenAI 和 Azure 协议，分别对应
     * {@code langchain_openai:ChatOpenAI / AzureChatOpenAI} 适配器。</p>
     */
    private JSONObject buildInlineLlmConfig(LLMConfigBean llmConfigBean) {
        if (llmConfigBean == null) {
            return null;
        }
        String use = resolveLlmUse(llmConfigBean.getProtocol());
        // An unsupported protocol is logged and yields no llm_config, yet the bean is still
        // non-null, so summarization still uses its name and window.
        if (StringUtils.isBlank(use)) {
            FineLoggerFactory.getLogger().error("Unsupported llm protocol, protocol={}", llmConfigBean.getProtocol());
            return null;
        }
        JSONObject llmConfig = new JSONObject();
        llmConfig.put("use", use);
        llmConfig.put("model", llmConfigBean.getName());
        // Model name, API key and endpoint are copied as stored, without trimming.
        llmConfig.put("api_key", llmConfigBean.getApiKey());
        llmConfig.put("base_url", llmConfigBean.getEndPoint());
        // api_version is only written when set, which is how the Azure adapter gets its version.
        if (StringUtils.isNotBlank(llmConfigBean.getApiVersion())) {
            llmConfig.put("api_version", llmConfigBean.getApiVersion());
        }
        return llmConfig;
    }

    private LLMConfigBean resolveLLMConfig(AgentBean agentBean) {
        if (agentBean == null) {
            return null;
        }
        String llmConfigId = trimToNull(agentBean.getLlmConfigId());
        // A missing id or service returns null without logging; only a failing lookup is logged.
        if (llmConfigId == null || llmConfigService == null) {
            return null;
        }
        try {
            return llmConfigService.getLLMConfigById(llmConfigId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load llm config failed, llmConfigId={}", llmConfigId, e);
            return null;
        }
    }

    /**
     * 根据 SolbeRix 侧 LLM 协议选择 agent-core 的模型适配器。
     *
     * <p>只映射 OpenAI 和 Azure 两类协议，其他协议返回 {@code null}。</p>
     */
    private String resolveLlmUse(String protocol) {
        // A protocol the enum cannot resolve yields null here, which the caller treats as
        // unsupported.
        LLMConfigProviderEnum provider = LLMConfigProviderEnum.fromString(protocol);
        if (provider == null) {
            return null;
        }
        switch (provider) {
            case OPENAI:
                return "langchain_openai:ChatOpenAI";
            case AZURE:
                return "langchain_openai:AzureChatOpenAI";
            default:
                return null;
        }
    }

    /**
     * 把 SolbeRix 侧可能包含特殊字符或下划线的标识归一成 agent-core bridge 要求的 slug 格式。
     *
     * @param raw 原始标识。
     * @param prefix agent 或 user 前缀。
     * @return 只包含小写字母、数字和中划线的标识。
     */
    private String normalizeBridgeIdentifier(String raw, String prefix) {
        if (StringUtils.isBlank(raw)) {
            // Blank input yields the prefix plus a random UUID, so blank ids never map to a stable
            // name.
            return prefix + "-" + UUID.randomUUID().toString().replace("_", "-");
        }
        // Example: "My_Agent 01" lowercases to "my_agent 01", and every character outside a-z, 0-9
        // and "-" becomes "-", giving "my-agent-01"; runs of hyphens then collapse to one.
        String normalized = raw.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9-]", "-")
                .replaceAll("-+", "-");
        // Leading and trailing hyphens are stripped, e.g. "__Abc__" becomes "--abc--", then
        // "-abc-", then "abc".
        normalized = normalized.replaceAll("^-+", "").replaceAll("-+$", "");
        if (StringUtils.isNotBlank(normalized)) {
            return normalized;
        }
        // Input with no ASCII letters or digits, such as a name in another script, collapses to
        // empty and falls back to the prefix plus a hash, which stays the same for the same raw
        // value.
        return prefix + "-" + digest(raw);
    }

    private String digest(String raw) {
        try {
            // Uses the first 8 bytes of the SHA-256 hash of the UTF-8 text, written as 16
            // lowercase hex characters; if the digest fails, a random UUID is used instead.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = messageDigest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 8 && i < bytes.length; i++) {
                // Formatter treats a negative byte as unsigned, so -1 prints as "ff" and each byte
                // always gives exactly two characters.
                builder.append(String.format("%02x", bytes[i]));
            }
            return builder.toString();
        } catch (Exception e) {
            return UUID.randomUUID().toString().replace("_", "-");
        }
    }

    private String trimToNull(String value) {
        // Blank and null are treated alike here, so callers only need one null check.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value.trim();
    }

    private String resolveSolbeRixAddress() {
        try {
            return SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
        } catch (Exception e) {
            // When the lookup fails, solberix_address is simply left out of the context.
            FineLoggerFactory.getLogger().error("Resolve SolbeRix address failed", e);
            return null;
        }
    }
}
