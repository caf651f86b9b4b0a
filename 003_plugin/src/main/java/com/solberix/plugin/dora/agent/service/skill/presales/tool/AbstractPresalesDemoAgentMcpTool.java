/*
 * Shared base for the presales MCP tools. Each subclass passes a tool name and three i18n keys,
 * and this class turns them into a localized ToolDefinition, builds JSON-schema-shaped maps for
 * inputs and outputs, and wraps results or exceptions into a ToolResult. Every subclass call
 * follows the same path. It resolves the locale from the "locale" argument or the skill context,
 * then parses the arguments. It takes the user from the agent session or from McpUserContext, and
 * finally calls the shared PresalesDemoAgentService bean. The schema helpers return a new
 * LinkedHashMap on each call, so property order follows insertion order and subclasses can add
 * entries freely.
 */
package com.solberix.plugin.dora.agent.service.skill.presales.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.mcp.McpUserContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.skill.presales.PresalesDemoAgentService;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.stable.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

abstract class AbstractPresalesDemoAgentMcpTool implements Tool {

    /**
     * Looked up from ConversationContext once, when a tool instance is built, and then reused for
     * every call on that instance.
     */
    final PresalesDemoAgentService service = ConversationContext.getBean(PresalesDemoAgentService.class);

    private final String toolName;
    private final String titleKey;
    private final String descriptionKey;
    /**
     * Used only when a caught exception has a null or blank message.
     */
    private final String failedKey;

    AbstractPresalesDemoAgentMcpTool(String toolName, String titleKey, String descriptionKey, String failedKey) {
        this.toolName = toolName;
        this.titleKey = titleKey;
        this.descriptionKey = descriptionKey;
        this.failedKey = failedKey;
    }

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // All three hints are false. Clients are told the call changes state, is not flagged as
        // destructive, and is not idempotent. Title and description are resolved for the requested
        // locale on each call.
        return new ToolDefinition(
                toolName,
                DoraI18nUtils.getText(locale, titleKey),
                DoraI18nUtils.getText(locale, descriptionKey),
                buildInputSchema(locale),
                buildOutputSchema(locale),
                ToolAnnotations.builder()
                        .readOnlyHint(false)
                        .destructiveHint(false)
                        .idempotentHint(false)
                        .build()
        );
    }

    abstract Map<String, Object> buildInputSchema(Locale locale);

    abstract Map<String, Object> buildOutputSchema(Locale locale);

    /**
     * The same map is sent twice: as structured content, and as one text block holding its
     * serialized form from ConversationMapper.write. Clients that read only text content still
     * receive the data.
     */
    ToolResult success(Map<String, Object> result) {
        return ToolResult.success(
                result,
                Collections.singletonList(ToolContent.text(ConversationMapper.write(result)))
        );
    }

    /**
     * The exception's own message wins. For example, an exception thrown with no message produces
     * the tool's localized failedKey text instead.
     */
    ToolResult failure(Locale locale, Exception exception) {
        String message = exception.getMessage();
        if (StringUtils.isBlank(message)) {
            message = DoraI18nUtils.getText(locale, failedKey);
        }
        return ToolResult.failure(message);
    }

    /**
     * The caller's properties map and required list are stored as given. An empty required list
     * means no field is mandatory.
     */
    Map<String, Object> schema(Map<String, Object> properties, List<String> required) {
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        schema.put("properties", properties);
        schema.put("required", required);
        return schema;
    }

    Map<String, Object> property(String type, String description) {
        Map<String, Object> property = new LinkedHashMap<String, Object>();
        property.put("type", type);
        property.put("description", description);
        return property;
    }

    /**
     * For example, arrayProperty(d, "string") yields {type: array, description: d, items: {type:
     * string}}. Each item type is a single primitive name with no nested schema.
     */
    Map<String, Object> arrayProperty(String description, String itemType) {
        Map<String, Object> property = property("array", description);
        Map<String, Object> items = new LinkedHashMap<String, Object>();
        items.put("type", itemType);
        property.put("items", items);
        return property;
    }

    /**
     * Holds the fields shared by the create tools. The optional "locale" entry is the value that
     * resolveLocale reads back from the call arguments.
     */
    Map<String, Object> baseProperties(Locale locale) {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("customerName", property("string", text(locale, "Schema_Customer_Name")));
        properties.put("industry", property("string", text(locale, "Schema_Industry")));
        properties.put("businessScenario", property("string", text(locale, "Schema_Business_Scenario")));
        properties.put("demoGoal", property("string", text(locale, "Schema_Demo_Goal")));
        properties.put("targetUsers", arrayProperty(text(locale, "Schema_Target_Users"), "string"));
        properties.put("locale", property("string", text(locale, "Schema_Locale")));
        return properties;
    }

    /**
     * Sample data embeds its own dataBlueprint object. None of the nested fields are required.
     */
    Map<String, Object> sampleDataSchema(Locale locale) {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("fileName", property("string", text(locale, "Schema_Sample_File_Name")));
        properties.put("columns", arrayProperty(text(locale, "Schema_Sample_Columns"), "string"));
        properties.put("rows", arrayProperty(text(locale, "Schema_Sample_Rows"), "object"));
        properties.put("dataBlueprint", dataBlueprintSchema(locale));
        return schema(properties, Collections.<String>emptyList());
    }

    Map<String, Object> dataBlueprintSchema(Locale locale) {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("rowCount", property("integer", text(locale, "Schema_Data_Blueprint_Row_Count")));
        properties.put("days", property("integer", text(locale, "Schema_Data_Blueprint_Days")));
        properties.put("startDate", property("string", text(locale, "Schema_Data_Blueprint_Start_Date")));
        properties.put("dimensions", property("object", text(locale, "Schema_Data_Blueprint_Dimensions")));
        properties.put("metricNames", arrayProperty(text(locale, "Schema_Data_Blueprint_Metric_Names"), "string"));
        return schema(properties, Collections.<String>emptyList());
    }

    /**
     * Only the three identifying fields are echoed in outputs. Goal, target users and locale are
     * left out.
     */
    Map<String, Object> outputBase(Locale locale) {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("customerName", property("string", text(locale, "Schema_Customer_Name")));
        properties.put("industry", property("string", text(locale, "Schema_Industry")));
        properties.put("businessScenario", property("string", text(locale, "Schema_Business_Scenario")));
        return properties;
    }

    /**
     * Arrays.asList returns a fixed-size list. A caller that needs more required names must copy
     * it into a new list before adding.
     */
    List<String> baseRequired() {
        return Arrays.asList("customerName", "industry", "businessScenario");
    }

    /**
     * An explicit argument overrides the context. For example, " zh_CN" is trimmed to "zh_CN",
     * becomes "zh-CN", and parses to Locale zh_CN. Values that are not strings are first turned
     * into text with String.valueOf.
     */
    Locale resolveLocale(ToolCallRequest request, SkillContext context) {
        String rawLocale = asText(arguments(request).get("locale"));
        if (StringUtils.isNotBlank(rawLocale)) {
            // accept both "zh_CN" and "zh-CN" style tags
            return Locale.forLanguageTag(rawLocale.trim().replace('_', '-'));
        }
        // Reached when the argument is absent, null or blank.
        return AgentLocaleUtils.resolveLocale(context);
    }

    /**
     * Falls back to McpUserContext.get() when the context, its agent context, the session or the
     * session's authority is null. The result may still be null, which is why callers run
     * requireUser next.
     */
    UserAuthority resolveUserAuthority(SkillContext context) {
        AgentSession session = context == null || context.getAgentContext() == null ? null : context.getAgentContext().getSession();
        if (session != null && session.getUserAuthority() != null) {
            return session.getUserAuthority();
        }
        return McpUserContext.get();
    }

    Map<String, Object> arguments(ToolCallRequest request) {
        // A null request or null arguments become an empty map, so later get calls return null
        // instead of throwing.
        return request == null || request.getArguments() == null ? Collections.<String, Object>emptyMap() : request.getArguments();
    }

    /**
     * Delegates to the service's static lookup, so schema descriptions use the same text source as
     * the service's messages.
     */
    String text(Locale locale, String suffix, Object... args) {
        return PresalesDemoAgentService.text(locale, suffix, args);
    }

    private String asText(Object value) {
        // Null is kept as null rather than becoming "null", so a missing locale argument fails the
        // isNotBlank check.
        return value == null ? null : String.valueOf(value);
    }
}
