/*
 * MCP tool that publishes an existing agent, found by agentId, to a workspace and/or a standalone
 * URL with a chosen visibility. A call parses the arguments, runs publish validation, checks that
 * a user exists and may publish, publishes, and returns the service-built result. Any exception is
 * logged and returned as a failure with its message, or the localized failure text if the message
 * is blank. Its input schema does not use the base scenario fields.
 */
package com.solberix.plugin.dora.agent.service.skill.presales.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.skill.presales.PresalesDemoRequest;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

@AutoBind
public class PresalesPublishDemoAgentMcpTool extends AbstractPresalesDemoAgentMcpTool {

    private static final String TOOL_NAME = "presales.publish_demo_agent";
    private static final String TITLE_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Publish_Tool_Title";
    private static final String DESCRIPTION_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Publish_Tool_Description";
    private static final String FAILED_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Publish_Tool_Failed";

    public PresalesPublishDemoAgentMcpTool() {
        super(TOOL_NAME, TITLE_KEY, DESCRIPTION_KEY, FAILED_KEY);
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // Resolved before the try block so that the catch can localize the failure text.
        Locale locale = resolveLocale(request, context);
        try {
            PresalesDemoRequest demoRequest = PresalesDemoRequest.from(arguments(request), locale);
            // Publish validation replaces the base checks, since this schema has no customer,
            // industry or scenario fields.
            demoRequest.validatePublish(locale);
            UserAuthority userAuthority = resolveUserAuthority(context);
            service.requireUser(userAuthority, locale);
            // This is the only permission check in these tools that also receives the locale.
            service.requirePublishPermission(userAuthority, locale);
            AgentBean agent = service.publishAgent(demoRequest, userAuthority, locale);
            return success(service.buildPublishResult(agent, demoRequest));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[PresalesPublishDemoAgentMcpTool] publish demo agent failed", e);
            return failure(locale, e);
        }
    }

    @Override
    Map<String, Object> buildInputSchema(Locale locale) {
        // Built from an empty map instead of baseProperties, so only the publish fields appear.
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("agentId", property("string", text(locale, "Schema_Result_Agent_Id")));
        properties.put("publishToWorkspace", property("boolean", text(locale, "Schema_Publish_To_Workspace")));
        properties.put("publishToStandaloneUrl", property("boolean", text(locale, "Schema_Publish_To_Standalone_Url")));
        properties.put("visibility", property("string", text(locale, "Schema_Visibility")));
        properties.put("visibleUsers", arrayProperty(text(locale, "Schema_Visible_Users"), "string"));
        // Declared again here because resolveLocale reads it from the arguments, and the base
        // properties are not included.
        properties.put("locale", property("string", text(locale, "Schema_Locale")));
        // Only agentId is required. The publish targets, visibility and visible users may all be
        // omitted.
        return schema(properties, Collections.singletonList("agentId"));
    }

    @Override
    Map<String, Object> buildOutputSchema(Locale locale) {
        // Reports the publish flags that were applied, the standalone path and URL, and the
        // visibility. Visible users are returned as visibleUserIds, while the input names them
        // visibleUsers.
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("agentId", property("string", text(locale, "Schema_Result_Agent_Id")));
        properties.put("agentName", property("string", text(locale, "Schema_Result_Agent_Name")));
        properties.put("publishToWorkspace", property("boolean", text(locale, "Schema_Publish_To_Workspace")));
        properties.put("publishToStandaloneUrl", property("boolean", text(locale, "Schema_Publish_To_Standalone_Url")));
        properties.put("standalonePath", property("string", text(locale, "Schema_Result_Standalone_Path")));
        properties.put("standaloneUrl", property("string", text(locale, "Schema_Result_Standalone_Url")));
        // The description comes from a result-specific key rather than the input's
        // Schema_Visibility.
        properties.put("visibility", property("string", text(locale, "Schema_Result_Visibility")));
        properties.put("visibleUserIds", arrayProperty(text(locale, "Schema_Result_Visible_User_Ids"), "string"));
        return schema(properties, Collections.<String>emptyList());
    }
}
