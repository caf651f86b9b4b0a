/*
 * Implements an agent tool that reports the configured SolbeRix access address. getDefinition
 * declares the tool with no input properties and an "address" string output, using localized title
 * and description texts. call reads the address from the SolbeRixAddressConfig singleton on each
 * call and returns it both as structured data and as text. Any exception is logged and turned into
 * a localized failure.
 */
package com.solberix.plugin.dora.agent.service.skill.system.tool;

import com.solberix.plugin.conversation.config.SolbeRixAddressConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 获取FineBI系统访问地址的MCP工具。
 */
@AutoBind
public class GetSolbeRixAddressMcpTool implements Tool {

    private static final String TITLE_KEY = "Fine-Plugin-ChatBI_Dora_Get_SolbeRix_Address_Tool_Title";
    private static final String DESCRIPTION_KEY = "Fine-Plugin-ChatBI_Dora_Get_SolbeRix_Address_Tool_Description";
    private static final String FAILED_KEY = "Fine-Plugin-ChatBI_Dora_Get_SolbeRix_Address_Failed";

    /**
     * The properties map is empty and the required list is empty, so the tool is called without
     * arguments. The request is never read in call.
     */
    @Override
    public ToolDefinition getDefinition(Locale locale) {
        Map<String, Object> inputSchema = new LinkedHashMap<String, Object>();
        inputSchema.put("type", "object");
        inputSchema.put("properties", new LinkedHashMap<String, Object>());
        inputSchema.put("required", Collections.emptyList());

        Map<String, Object> outputSchema = new LinkedHashMap<String, Object>();
        outputSchema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("address", property("string"));
        outputSchema.put("properties", properties);

        return new ToolDefinition(
                "get_solberix_address",
                DoraI18nUtils.getText(locale, TITLE_KEY),
                DoraI18nUtils.getText(locale, DESCRIPTION_KEY),
                inputSchema,
                outputSchema,
                ToolAnnotations.builder().readOnlyHint(true).build());
    }

    /**
     * Unlike the download-link tool, this performs no blank check, so a missing address is still a
     * success result.
     */
    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            String address = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            // A null address is stored as null under "address". An address that is only whitespace
            // is returned unchanged.
            result.put("address", address);
            // The text content substitutes the literal "empty" when the address is null or has
            // length zero, so the text part is never blank for those two cases.
            return ToolResult.success(result, Collections.singletonList(ToolContent.text(address == null || address.isEmpty() ? "empty" : address)));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[GetSolbeRixAddressMcpTool] failed", e);
            return ToolResult.failure(DoraI18nUtils.getText(AgentLocaleUtils.resolveLocale(context), FAILED_KEY));
        }
    }

    /**
     * This builds the minimal schema entry holding only a "type" key, which is used for the single
     * output property.
     */
    private Map<String, Object> property(String type) {
        Map<String, Object> property = new LinkedHashMap<String, Object>();
        property.put("type", type);
        return property;
    }
}
