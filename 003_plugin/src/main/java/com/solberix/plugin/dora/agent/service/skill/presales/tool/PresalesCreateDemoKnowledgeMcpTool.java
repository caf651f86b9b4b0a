/*
 * MCP tool that creates a demo knowledge space with optional rule texts. A call parses and
 * base-validates the request, checks that a user exists and holds knowledge permission, creates
 * the knowledge and returns the service-built result. Any exception is logged and returned as a
 * failure with its message, or the localized failure text if the message is blank.
 */
package com.solberix.plugin.dora.agent.service.skill.presales.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.skill.presales.PresalesCreatedKnowledge;
import com.solberix.plugin.dora.agent.service.skill.presales.PresalesDemoRequest;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

@AutoBind
public class PresalesCreateDemoKnowledgeMcpTool extends AbstractPresalesDemoAgentMcpTool {

    private static final String TOOL_NAME = "presales.create_demo_knowledge";
    private static final String TITLE_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Knowledge_Tool_Title";
    private static final String DESCRIPTION_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Knowledge_Tool_Description";
    private static final String FAILED_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Knowledge_Tool_Failed";

    public PresalesCreateDemoKnowledgeMcpTool() {
        super(TOOL_NAME, TITLE_KEY, DESCRIPTION_KEY, FAILED_KEY);
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // Resolved outside the try block so the failure path can localize its message.
        Locale locale = resolveLocale(request, context);
        try {
            PresalesDemoRequest demoRequest = PresalesDemoRequest.from(arguments(request), locale);
            demoRequest.validateBase(locale);
            UserAuthority userAuthority = resolveUserAuthority(context);
            service.requireUser(userAuthority, locale);
            // The authority is used only for these checks here.
            service.requireKnowledgePermission(userAuthority);
            // Unlike dataset and agent creation, this call is given no user authority.
            PresalesCreatedKnowledge knowledge = service.createKnowledge(demoRequest, locale);
            return success(service.buildKnowledgeResult(knowledge, demoRequest));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[PresalesCreateDemoKnowledgeMcpTool] create demo knowledge failed", e);
            return failure(locale, e);
        }
    }

    @Override
    Map<String, Object> buildInputSchema(Locale locale) {
        Map<String, Object> properties = baseProperties(locale);
        // Rules are plain strings and optional. Only the base fields are required.
        properties.put("knowledgeRules", arrayProperty(text(locale, "Schema_Knowledge_Rules"), "string"));
        return schema(properties, baseRequired());
    }

    @Override
    Map<String, Object> buildOutputSchema(Locale locale) {
        // The output returns the created knowledge space ids and rule ids on top of the base
        // fields.
        Map<String, Object> properties = outputBase(locale);
        properties.put("knowledgeSpaceIds", arrayProperty(text(locale, "Schema_Result_Knowledge_Space_Ids"), "string"));
        properties.put("knowledgeRuleIds", arrayProperty(text(locale, "Schema_Result_Knowledge_Rule_Ids"), "string"));
        return schema(properties, Collections.<String>emptyList());
    }
}
