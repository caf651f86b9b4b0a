/*
 * MCP tool that creates a demo dataset from presales scenario details and optional sample data or
 * a data blueprint. A call parses and base-validates the request, checks that a user exists and
 * has dataset permission, creates the dataset and returns the service-built result. Any exception
 * is logged and returned as a failure with its message, or the localized failure text if the
 * message is blank.
 */
package com.solberix.plugin.dora.agent.service.skill.presales.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.skill.presales.PresalesCreatedDatasource;
import com.solberix.plugin.dora.agent.service.skill.presales.PresalesDemoRequest;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

@AutoBind
public class PresalesCreateDemoDatasetMcpTool extends AbstractPresalesDemoAgentMcpTool {

    private static final String TOOL_NAME = "presales.create_demo_dataset";
    private static final String TITLE_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Dataset_Tool_Title";
    private static final String DESCRIPTION_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Dataset_Tool_Description";
    private static final String FAILED_KEY = "Fine-Plugin-ChatBI_Dora_Presales_Demo_Dataset_Tool_Failed";

    public PresalesCreateDemoDatasetMcpTool() {
        super(TOOL_NAME, TITLE_KEY, DESCRIPTION_KEY, FAILED_KEY);
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // Kept outside the try block so the catch can use it for the failure text.
        Locale locale = resolveLocale(request, context);
        try {
            PresalesDemoRequest demoRequest = PresalesDemoRequest.from(arguments(request), locale);
            // Only the base validation applies here, unlike the agent tool's stricter check.
            demoRequest.validateBase(locale);
            UserAuthority userAuthority = resolveUserAuthority(context);
            service.requireUser(userAuthority, locale);
            // Unlike the publish check, this permission check receives no locale.
            service.requireDatasetPermission(userAuthority);
            // The user authority is passed on to the creation step as well as to the permission
            // checks.
            PresalesCreatedDatasource datasource = service.createDataset(demoRequest, userAuthority, locale);
            return success(service.buildDatasetResult(datasource, demoRequest));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[PresalesCreateDemoDatasetMcpTool] create demo dataset failed", e);
            return failure(locale, e);
        }
    }

    @Override
    Map<String, Object> buildInputSchema(Locale locale) {
        Map<String, Object> properties = baseProperties(locale);
        // dataBlueprint is offered both inside sampleData and at the top level. The schema
        // requires neither.
        properties.put("sampleData", sampleDataSchema(locale));
        properties.put("dataBlueprint", dataBlueprintSchema(locale));
        // Only the three base fields are required, so the base list can be used as it is without
        // copying.
        return schema(properties, baseRequired());
    }

    @Override
    Map<String, Object> buildOutputSchema(Locale locale) {
        // The output adds datasource ids and source ids, plus the sample file name, columns and
        // row count.
        Map<String, Object> properties = outputBase(locale);
        properties.put("datasourceIds", arrayProperty(text(locale, "Schema_Result_Datasource_Ids"), "string"));
        properties.put("datasourceSourceIds", arrayProperty(text(locale, "Schema_Result_Datasource_Source_Ids"), "string"));
        properties.put("sampleFileName", property("string", text(locale, "Schema_Sample_File_Name")));
        properties.put("sampleColumns", arrayProperty(text(locale, "Schema_Sample_Columns"), "string"));
        properties.put("sampleRowCount", property("integer", text(locale, "Schema_Result_Sample_Row_Count")));
        return schema(properties, Collections.<String>emptyList());
    }
}
