/*
 * Builds the function descriptors offered to the agent planner. There is one data-query function
 * per available subject, whose schema lists every field name and type across the subject's models.
 * There is also a single knowledge-query function, with a schema parsed from a fixed JSON array,
 * and a single online-query function with one text field. toPlannerFunctions copies name,
 * description and schema into PlannerFunction objects, and getCommonSchemaNames intersects the
 * field names of any such list.
 */
package com.solberix.plugin.conversation.session.agent.funcitons;

import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.assistant.general.common.AnalysisFieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;
import com.solberix.plugin.conversation.util.ConversationMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineAgentFunctionService implements AgentFunctionService {

    /**
     * This is a JSON array of four name and type entries, parsed into Schema objects by
     * getKnowledgeQueryFunctionConfig. The first entry is typed "string" and the other three
     * "text".
     */
    private static final String KNOWLEDGE_SCHEMA = "[\n" +
            "  {\n" +
            "    \"name\": \"公司名称\",\n" +
            "    \"type\": \"string\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"name\": \"地区\",\n" +
            "    \"type\": \"text\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"name\": \"行业\",\n" +
            "    \"type\": \"text\"\n" +
            "  },\n" +
            "  {\n" +
            "    \"name\": \"产品线\",\n" +
            "    \"type\": \"text\"\n" +
            "  }\n" +
            "]";

    @Override
    public List<PlannerFunction> toPlannerFunctions(List<AgentFunction> agentFunctions) {
        // The mapping is one-to-one and keeps order, and an empty input gives an empty list.
        List<PlannerFunction> functions = new ArrayList<>();
        for (AgentFunction agentFunction : agentFunctions) {
            PlannerFunction plannerFunction = new PlannerFunction(agentFunction.getName(), agentFunction.getDescription(), agentFunction.getSchema());
            functions.add(plannerFunction);
        }
        return functions;
    }

    @Override
    public List<AgentFunction> getDataQueryFunctionConfig(ConversationSession conversationSession) {
        List<AgentFunction> functions = new ArrayList<>();
        // One function is built per available subject, and the subject id becomes the function's
        // id.
        conversationSession.getAvailableSubjectSessionInfos().forEach(subjectSessionInfo -> {
            SubjectSchemaBean subjectSchemaBean = subjectSessionInfo.getSchemaBean();
            List<PlannerFunction.Schema> schemaList = new ArrayList<>();
            for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
                List<TableFieldDataBean> allFieldsInModel = model.findAllFields();
                // Fields from all models of a subject go into one schema list, so a name that
                // appears in two models shows up twice.
                for (TableFieldDataBean tableFieldDataBean : allFieldsInModel) {
                    PlannerFunction.Schema schema = new PlannerFunction.Schema();
                    schema.setName(tableFieldDataBean.getFieldData().getField().getName());
                    // The field's type is turned into a type name through
                    // AnalysisFieldType.getFieldName.
                    schema.setType(AnalysisFieldType.getFieldName(tableFieldDataBean.getFieldData().getField().getType()));
                    schemaList.add(schema);
                }
            }
            functions.add(new AgentFunction(subjectSchemaBean.getSubjectName()
                    , subjectSchemaBean.getSubjectDesc(), subjectSchemaBean.getSubjectId(), AgentTaskType.DataQuery, schemaList));
        });
        return functions;
    }

    @Override
    public List<AgentFunction> getKnowledgeQueryFunctionConfig() {
        List<AgentFunction> functions = new ArrayList<>();

        // The constant is parsed again on each call, so every call returns new Schema objects.
        List<PlannerFunction.Schema> schemaList = ConversationMapper.readList(KNOWLEDGE_SCHEMA, new TypeReference<List<PlannerFunction.Schema>>() {
        });
        functions.add(new AgentFunction("公司案例知识库"
                , "查询该知识库可获取用户问题中所涉及到的客户的全部相关信息。"
                , UUID.randomUUID().toString(), AgentTaskType.KnowledgeQuery, schemaList));
        return functions;
    }

    @Override
    public List<AgentFunction> getOnlineQueryFunctionConfig() {
        // This returns a single online-query function whose schema is one text field, with a new
        // random id on every call.
        return Collections.singletonList(new AgentFunction("联网查询"
                , "可对用户问题进行联网查询，丰富查询内容。"
                , UUID.randomUUID().toString(), AgentTaskType.OnlineQuery
                , Collections.singletonList(new PlannerFunction.Schema("公司名称", "text"))));
    }

    @Override
    public List<String> getCommonSchemaNames(List<AgentFunction> agentFunctions) {
        // A null or empty list gives an empty result rather than an error.
        if (agentFunctions == null || agentFunctions.isEmpty()) {
            return Collections.emptyList();
        }
        // The start set is the first function's names, and each later function shrinks it with
        // retainAll. For example, fields {公司名称, 地区} and {公司名称, 行业} leave [公司名称]. Duplicates
        // collapse, and the result's order is not defined.
        Set<String> commonNames = agentFunctions.get(0).getSchema().stream()
                .map(PlannerFunction.Schema::getName)
                .collect(Collectors.toSet());
        for (int i = 1; i < agentFunctions.size(); i++) {
            Set<String> currentNames = agentFunctions.get(i).getSchema().stream()
                    .map(PlannerFunction.Schema::getName)
                    .collect(Collectors.toSet());
            commonNames.retainAll(currentNames);
        }
        return new ArrayList<>(commonNames);
    }
}
