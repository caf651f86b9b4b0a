/*
 * Exposes a read-only agent tool that looks up field names, enum values and business terms for
 * files bound to the current agent by delegating to FileSemanticAgentQueryService.queryFieldTerms.
 * call first resolves the agent id, taking it from the agent session or else from McpUserContext.
 * It then reads nodeId, fieldName, keyword and limit leniently from the argument map and requires
 * at least one of fieldName or keyword. The service's result DTO is returned as structured data
 * with a constant "ok" text. Any exception is logged and reported with a fixed message.
 */
package com.solberix.plugin.dora.agent.service.skill.filesemantic.tool;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.core.mcp.McpUserContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.datacenter.file.FileSemanticAgentQueryService;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticAgentQueryResultDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 查询文件字段术语工具：按字段名或关键词匹配当前 Agent 绑定文件的字段名、枚举值和业务术语。
 *
 * <p>Agent 标识取自当前会话，缺失时取自 MCP 用户上下文。</p>
 */
@AutoBind
public class FileSemanticQueryFieldTermsTool implements Tool {

    /**
     * Serves as the tool id in the definition.
     */
    private static final String TOOL_NAME = "file_semantic.query_field_terms";

    private final FileSemanticAgentQueryService semanticQueryService =
            ConversationContext.getBean(FileSemanticAgentQueryService.class);

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // The input schema declares four properties with no required list, so the rule that
        // fieldName or keyword must be given is enforced only in call; the output schema is empty
        // and readOnlyHint is true.
        return new ToolDefinition(
                TOOL_NAME,
                "Query File Field Terms",
                "Query field-level and enum-value business terms for files bound to the current agent.",
                inputSchema(),
                Collections.emptyMap(),
                ToolAnnotations.builder().readOnlyHint(true).build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            String agentId = resolveAgentId(context);
            // Without an agent id the service is never called.
            if (StringUtils.isEmpty(agentId)) {
                return ToolResult.failure("Agent identity is missing");
            }
            // A null request or argument map is treated as empty, which then fails with the
            // fieldName-or-keyword message.
            Map<String, Object> arguments = request == null || request.getArguments() == null
                    ? Collections.emptyMap() : request.getArguments();
            // Non-string values are converted with String.valueOf, so 42 becomes "42"; an empty
            // string counts as missing in the check below.
            String fieldName = stringArg(arguments, "fieldName");
            String keyword = stringArg(arguments, "keyword");
            if (StringUtils.isEmpty(fieldName) && StringUtils.isEmpty(keyword)) {
                return ToolResult.failure("fieldName or keyword is required");
            }
            // nodeId and limit may be null here; the 1 to 50 limit range appears only in the
            // schema description and is not applied in this class.
            FileSemanticAgentQueryResultDTO result = semanticQueryService.queryFieldTerms(
                    agentId,
                    stringArg(arguments, "nodeId"),
                    fieldName,
                    keyword,
                    integerArg(arguments, "limit")
            );
            // The whole DTO is returned as the result payload, while the text content is always
            // the constant "ok".
            return ToolResult.success(result, Collections.singletonList(ToolContent.text("ok")));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FileSemanticQueryFieldTermsTool] query failed", e);
            // The exception detail goes only to the log; the caller always gets this fixed
            // message.
            return ToolResult.failure("File semantic query failed");
        }
    }

    private String resolveAgentId(SkillContext context) {
        // Each step of the chain is null-checked; an empty agent id from the session also falls
        // back to the MCP user context.
        AgentSession session = context == null || context.getAgentContext() == null
                ? null : context.getAgentContext().getSession();
        String agentId = session == null ? null : session.getAgentId();
        return StringUtils.isNotEmpty(agentId) ? agentId : McpUserContext.getAgentId();
    }

    private String stringArg(Map<String, Object> arguments, String key) {
        Object value = arguments.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers are truncated with intValue (12.9 becomes 12), numeric strings are parsed ("20"
     * becomes 20), and unparsable strings such as "ten" or any other type yield null.
     */
    private Integer integerArg(Map<String, Object> arguments, String key) {
        Object value = arguments.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * LinkedHashMap keeps the properties in insertion order in the published schema.
     */
    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("nodeId", property("string", "Optional file node id within the current agent scope."));
        properties.put("fieldName", property("string", "Exact candidate field name."));
        properties.put("keyword", property("string", "Keyword matched against field names, enum values and business terms."));
        properties.put("limit", property("integer", "Maximum result count, from 1 to 50."));
        schema.put("properties", properties);
        return schema;
    }

    private Map<String, Object> property(String type, String description) {
        Map<String, Object> property = new LinkedHashMap<>();
        property.put("type", type);
        property.put("description", description);
        return property;
    }
}
