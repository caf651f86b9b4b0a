/*
 * Exposes the schema of one fixed data subject as an agent tool that takes no arguments.
 * getDefinition describes the tool to the model with an empty object input schema, a localized
 * title and description, and a read-only hint. call takes the user authority and locale from the
 * SkillContext and loads the permission-filtered schema through SubjectSchemaLoader. It then
 * renders that schema as text with SubjectSchemaFormatter and stores the bean and subject id in
 * the context's shared map for later steps. If loading yields nothing, it returns a localized
 * failure that names the subject id and writes nothing to the shared map.
 */
package com.solberix.plugin.dora.agent.core.tool.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class GetSubjectSchemaTool implements Tool {

    /**
     * Sent as the tool name in every definition this class builds.
     */
    private static final String TOOL_NAME = "get_subject_schema";

    /**
     * Fixed at construction; call never reads the request's arguments, so an instance always
     * serves this one subject.
     */
    private final String subjectId;

    public GetSubjectSchemaTool(String subjectId) {
        this.subjectId = subjectId;
    }

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // The properties map is empty because the tool takes no parameters; the subject comes from
        // the constructor.
        Map<String, Object> inputSchema = new HashMap<>();
        inputSchema.put("type", "object");
        inputSchema.put("properties", new HashMap<String, Object>());
        return ToolDefinition.builder()
                .name(TOOL_NAME)
                .title(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Get_Subject_Schema_Tool_Title"))
                .description(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Get_Subject_Schema_Tool_Description"))
                .inputSchema(inputSchema)
                .annotations(ToolAnnotations.builder().readOnlyHint(true).build())
                .build();
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        FineLoggerFactory.getLogger().info("[GetSubjectSchemaTool] Loading schema for subjectId={}", subjectId);

        // May be null when the context or its agent context is absent, and the loader then reports
        // empty.
        UserAuthority userAuthority = resolveUserAuthority(context);
        Locale locale = AgentLocaleUtils.resolveLocale(context);
        Optional<SubjectSchemaBean> schemaBeanOpt = SubjectSchemaLoader.load(subjectId, userAuthority);
        if (!schemaBeanOpt.isPresent()) {
            // One message covers every empty result from the loader: blank id, missing authority,
            // null or filtered-away schema, or an exception during loading.
            return ToolResult.failure(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Get_Subject_Schema_Load_Failed_With_Id", subjectId));
        }

        SubjectSchemaBean schemaBean = schemaBeanOpt.get();
        String schemaDescription = SubjectSchemaFormatter.format(schemaBean);

        // These writes run only after a successful load. Readers must use these exact key strings
        // to find the bean and id.
        context.putShared("subjectSchemaBean", schemaBean);
        context.putShared("subjectId", subjectId);

        return ToolResult.successText(schemaDescription);
    }

    private UserAuthority resolveUserAuthority(SkillContext context) {
        // Null-safe on both levels, so a bare SkillContext yields null rather than an exception.
        if (context != null && context.getAgentContext() != null) {
            return context.getAgentContext().getUserAuthority();
        }
        return null;
    }
}
