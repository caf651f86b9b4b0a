/*
 * Tool "dashboard.query_terms" cuts a full natural-language query with the ES query cut module and
 * returns the term list under "terms", together with a text content "ok". The weighting and entity
 * or business-term enrichment described in the definition are not done by call, which only trims
 * the query and cuts it. Calls are read-only and keep no state besides the module reference.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.plugin.chat.dashboard.es.cut.ESQueryCutModule;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@AutoBind
public class DashboardQueryTermsTool implements Tool {

    /**
     * The cut module is looked up from ConversationContext once, when the tool instance is
     * created, and reused for every call.
     */
    private final ESQueryCutModule esQueryCutModule = ConversationContext.getBean(ESQueryCutModule.class);

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                "dashboard.query_terms",
                "Dashboard Query Terms",
                "按照仪表板检索的 ES 分词规则对完整查询进行切词。切词后，对每个返回词项赋权，"
                        + "并在检索前补充完整命名实体和当前 Agent 上下文中提供的适用业务知识词项。",
                inputSchema(),
                Collections.emptyMap(),
                ToolAnnotations.builder().readOnlyHint(true).build());
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // A non-string query is turned into a string. A missing or whitespace-only query gives a
        // failure result, not an empty term list.
        String query = stringArg(request.getArguments(), "query");
        if (query == null || query.trim().isEmpty()) {
            return ToolResult.failure("query is required");
        }

        // The query is trimmed before cutting, and the terms are returned exactly as the module
        // produces them.
        List<String> terms = esQueryCutModule.cut(query.trim());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("terms", terms);
        return ToolResult.success(result, Collections.singletonList(ToolContent.text("ok")));
    }

    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("query", property("string",
                "用于 ES 切词的完整自然语言查询。保留用户全部约束；切词后，使用完整命名实体和当前 Agent 上下文中提供的适用业务知识补充带权词项。"));
        schema.put("properties", properties);
        // query is the only property and is required.
        schema.put("required", Arrays.asList("query"));
        return schema;
    }

    private Map<String, Object> property(String type, String description) {
        Map<String, Object> property = new LinkedHashMap<>();
        property.put("type", type);
        property.put("description", description);
        return property;
    }

    private String stringArg(Map<String, Object> args, String key) {
        Object value = args == null ? null : args.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
