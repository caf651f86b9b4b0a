/*
 * MCP tool that creates a demo agent from presales scenario details and existing datasource and
 * knowledge space ids. A call parses the arguments into a PresalesDemoRequest and applies
 * agent-level validation. It then checks that a user exists and may create agents, creates the
 * agent and returns the service-built summary. Any exception along that path is logged and
 * returned as a failure carrying its message, or the localized failure text if the message is
 * blank. The input schema adds resource ids, skills, sample data, prompts and a model config id to
 * the base fields.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@AutoBind
public class PresalesCreateDemoAgentMcpTool extends AbstractPresalesDemoAgentMcpTool {

    private static final String TOOL_NAME = "presales.create_demo_agent";
    private static final String TITLE_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Agent_Tool_Title";
    private static final String DESCRIPTION_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Agent_Tool_Description";
    private static final String FAILED_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Agent_Tool_Failed";

    public PresalesCreateDemoAgentMcpTool() {
        super(TOOL_NAME, TITLE_KEY, DESCRIPTION_KEY, FAILED_KEY);
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // Resolved before the try block so the catch can localize the failure text. An exception
        // thrown here is not caught by this method.
        Locale locale = resolveLocale(request, context);
        try {
            PresalesDemoRequest demoRequest = PresalesDemoRequest.from(arguments(request), locale);
            // Validation runs before any user lookup, so malformed input fails without touching
            // authority or permissions.
            demoRequest.validateAgent(locale);
            UserAuthority userAuthority = resolveUserAuthority(context);
            // Presence of a user is checked before the create permission, because the permission
            // check receives this same authority.
            service.requireUser(userAuthority, locale);
            service.requireAgentCreatePermission(userAuthority);
            AgentBean agent = service.createAgent(demoRequest, userAuthority, locale);
            return success(service.buildAgentResult(agent, demoRequest));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[PresalesCreateDemoAgentMcpTool] create demo agent failed", e);
            return failure(locale, e);
        }
    }

    @Override
    Map<String, Object> buildInputSchema(Locale locale) {
        Map<String, Object> properties = baseProperties(locale);
        properties.put("datasourceIds", arrayProperty(text(locale, "Schema_Result_Datasource_Ids"), "string"));
        properties.put("knowledgeSpaceIds", arrayProperty(text(locale, "Schema_Result_Knowledge_Space_Ids"), "string"));
        properties.put("selectedSkills", arrayProperty(text(locale, "Schema_Selected_Skills"), "string"));
        properties.put("sampleData", sampleDataSchema(locale));
        properties.put("dataBlueprint", dataBlueprintSchema(locale));
        properties.put("agentName", property("string", text(locale, "Schema_Agent_Name")));
        properties.put("welcomeMessage", property("string", text(locale, "Schema_Welcome_Message")));
        properties.put("systemPrompt", property("string", text(locale, "Schema_System_Prompt")));
        properties.put("llmConfigId", property("string", text(locale, "Schema_Llm_Config_Id")));
        // Copied because baseRequired returns a fixed-size list that would reject addAll. The
        // result holds five required names.
        List<String> required = new ArrayList<String>(baseRequired());
        required.addAll(Arrays.asList("datasourceIds", "knowledgeSpaceIds"));
        return schema(properties, required);
    }

    @Override
    Map<String, Object> buildOutputSchema(Locale locale) {
        // Nothing is required in the output. The ids and skill scenarios are listed as string
        // arrays.
        Map<String, Object> properties = outputBase(locale);
        properties.put("agentId", property("string", text(locale, "Schema_Result_Agent_Id")));
        properties.put("agentName", property("string", text(locale, "Schema_Result_Agent_Name")));
        properties.put("datasourceIds", arrayProperty(text(locale, "Schema_Result_Datasource_Ids"), "string"));
        properties.put("knowledgeSpaceIds", arrayProperty(text(locale, "Schema_Result_Knowledge_Space_Ids"), "string"));
        properties.put("skillIds", arrayProperty(text(locale, "Schema_Result_Skill_Ids"), "string"));
        properties.put("skillScenarios", arrayProperty(text(locale, "Schema_Result_Skill_Scenarios"), "string"));
        return schema(properties, Collections.<String>emptyList());
    }
}
