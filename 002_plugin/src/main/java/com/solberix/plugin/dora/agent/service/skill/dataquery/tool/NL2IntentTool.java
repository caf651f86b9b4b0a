/*
 * Turns the resolved natural-language query held in the shared DataQueryContext into a structured
 * query intent in three calls: the copilot connector classifies the intent type and tasks, the
 * copilot connector then generates a DSL from them, and the AI connector converts that DSL into an
 * AIIntentionBean. Every input is read from the DataQueryContext stored under "dq_ctx": resolved
 * query, selected subject, schema and model, fuzzy match map, matched knowledge, quoted content
 * and disambiguation. The context and its resolved query must already be set before call runs. On
 * success the intention type, DSL, intention list, completed query and quoted info are written
 * back to the same context for later steps. Rejections, missing inputs and any exception come back
 * as localized failure results.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.bean.chat.AIDSLResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentClassifyResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.repository.BusinessRuleRepo;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.skill.dataquery.DataQueryContext;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 数据查询 Skill 的意图识别工具（NL2Intent）。
 * <p>
 * 先做意图分类（IntentionType），再生成 DSL 并转换为意图，结果存入 DataQueryContext。
 */
@AutoBind
public class NL2IntentTool implements Tool {

    /**
     * Collaborators are looked up once from ConversationContext when the tool instance is built:
     * copilotConnector does classification and DSL generation, aiConnector turns the DSL into an
     * intention, queryAssistant cuts the completed query, and businessRuleRepo serves
     * loadBusinessRules.
     */
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);
    private final BusinessRuleRepo businessRuleRepo = ConversationContext.getBean(BusinessRuleRepo.class);

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // Both parameter maps are empty, so the tool takes no call arguments and reads all of its
        // input from the shared skill context.
        return new ToolDefinition("nl2Intent",
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_NL2Intent_Name"),
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_NL2Intent_Description"),
                new HashMap<>(), new HashMap<>(), ToolAnnotations.builder().build());
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // The data-query context must be present under the shared key "dq_ctx"; without it the
        // tool fails before doing any work.
        DataQueryContext dqCtx = (DataQueryContext) context.getShared("dq_ctx");
        Locale locale = AgentLocaleUtils.resolveLocale(context);
        // The locale is resolved before this check so that even this failure message is localized.
        if (dqCtx == null) {
            return ToolResult.failure(DoraI18nUtils.getText(
                    locale,
                    "Fine-Plugin-ChatBI_Dora_Data_Query_Context_Not_Initialized"));
        }

        // Every step after this point runs inside the try block, so an unexpected null (for
        // example a null classifyResult) becomes a failure result carrying the exception message.
        try {
            // 1. 从 DataQueryContext 获取 resolvedQuery
            QuerySentence resolvedQuery = dqCtx.getResolvedQuery();
            if (resolvedQuery == null) {
                return ToolResult.failure(DoraI18nUtils.getText(
                        locale,
                        "Fine-Plugin-ChatBI_Dora_Data_Query_Resolved_Query_Not_Ready"));
            }

            // 2. 获取会话和主题信息
            ConversationChatSession session = dqCtx.getConversationSession();
            // subjectId is only used for the error text, for cutIfNeeded and for
            // transferDSL2Intention.
            String subjectId = dqCtx.getSelectedSubjectId();

            Map<String, Boolean> fuzzMatchMap = dqCtx.getFuzzMatchMap();

            // 3. 获取 modelSchema
            SubjectSchemaBean schemaBean = dqCtx.getSelectedSchema();
            // Falls back to the first model when the selected model id has no match; the result is
            // null only when the schema is null or has no models.
            SubjectModelSchemaBean modelSchema = findModelSchema(schemaBean, dqCtx.getSelectedModelId());
            if (modelSchema == null) {
                return ToolResult.failure(DoraI18nUtils.getText(
                        locale,
                        "Fine-Plugin-ChatBI_Dora_Data_Query_Intent_Recognize_Failed_With_Message",
                        "No model schema found for subject " + subjectId));
            }

            // 4. 获取 CopilotLLMConfigBean
            CopilotLLMConfigBean copilotConfig = context.getAgentContext().getSession().getLlmConfig().toCopilotLLMConfigBean();

            // 5. 获取匹配的知识库
            List<KnowledgeBean> matchedKnowledge = dqCtx.getMatchedKnowledge();
            // Normalized to an empty list so both connector calls always receive a non-null
            // knowledge list.
            if (matchedKnowledge == null) {
                matchedKnowledge = Collections.emptyList();
            }

            // 6. 获取引用内容（如果有）
            AIQuotedContentBean quotedContent = dqCtx.getAiQuotedContentBean();
            // An empty bean is used when nothing was quoted, so getQuotedSentence() and the DSL
            // call need no null handling.
            if (quotedContent == null) {
                quotedContent = new AIQuotedContentBean();
            }

            // ========== 意图识别（IntentionRecognitionParam） ==========
            AIIntentClassifyResponseBean classifyResult = copilotConnector.intentionRecognition(
                    resolvedQuery,
                    quotedContent.getQuotedSentence(),
                    modelSchema,
                    copilotConfig,
                    Collections.emptyList(),
                    new ArrayList<>(),
                    locale,
                    fuzzMatchMap,
                    matchedKnowledge
            );

            // The classified intent type and task list drive the DSL step; the tasks are passed on
            // unchanged.
            IntentionType intentionType = classifyResult.getIntentType();
            List<String> tasks = classifyResult.getTasks();

            // 7. 如果是 REJECTION（无法回答），直接返回失败。
            if (intentionType == IntentionType.REJECTION) {
                // Uses the model's own rejection message when non-empty, otherwise a localized
                // default; returning here leaves dqCtx unchanged.
                String msg = StringUtils.isNotEmpty(classifyResult.getMessage())
                        ? classifyResult.getMessage()
                        : DoraI18nUtils.getText(
                        locale,
                        "Fine-Plugin-ChatBI_Dora_Data_Query_Rejection_Default");
                return ToolResult.failure(msg);
            }

            // ========== 逻辑链查询（LogicChainQueryParam） ==========
            // 传入 resolvedQuery + tasks + copilotConfig 进行DSL生成
            List<DisambiguationBean> disambiguationBeans = dqCtx.getDisambiguation();
            // Disambiguation from the context wins; only when it is null or empty is the session's
            // list used, and only if that list is non-empty, so the value passed on may still be
            // null or empty.
            if (CollectionUtils.isEmpty(disambiguationBeans)) {
                ConversationChatSession chatSession = dqCtx.getConversationSession();
                if (chatSession != null && CollectionUtils.isNotEmpty(chatSession.getDisambiguationBeans())) {
                    disambiguationBeans = chatSession.getDisambiguationBeans();
                }
            }
            // DSL generation gets the same schema, config, fuzzy map and knowledge as
            // classification, plus the quoted content, tasks and intention type.
            AIDSLResponseBean dslResponse = copilotConnector.logicChainQueryToDSL(
                    resolvedQuery, quotedContent, tasks,
                    modelSchema, copilotConfig, Collections.emptyList(), new ArrayList<>(),
                    intentionType, locale, fuzzMatchMap, disambiguationBeans, matchedKnowledge
            );

            String dsl = dslResponse.getDsl();
            dslResponse.setDsl(dsl);

            // 更新 completedQuery
            String completedQuery = StringUtils.isEmpty(dslResponse.getCompletedQuery())
                    ? resolvedQuery.getQuery()
                    : dslResponse.getCompletedQuery();
            // The string and the sentence fall back differently: with an empty completed query,
            // completedQuery is resolvedQuery.getQuery() and completedSentence is resolvedQuery
            // itself; with a non-empty one, the text is stored as-is while the sentence is rebuilt
            // and passed through cutIfNeeded for the conversation function.
            QuerySentence completedSentence = resolvedQuery;
            if (StringUtils.isNotEmpty(dslResponse.getCompletedQuery())) {
                completedSentence = queryAssistant.cutIfNeeded(
                        QuerySentence.createSimpleSentence(dslResponse.getCompletedQuery()),
                        session, subjectId, AIFunction.CONVERSATION);
            }

            // 构建 QuotedInfoDTO
            QuotedInfoDTO quotedInfo = QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(intentionType, completedSentence);

            // 调用 transferDSL2Intention 生成 AIIntentionBean
            AIIntentionBean intentionBean = aiConnector.transferDSL2Intention(
                    resolvedQuery,
                    session.getChatSessionId(),
                    AIFunction.CONVERSATION,
                    subjectId,
                    modelSchema.getModelId(),
                    dsl,
                    intentionType,
                    locale,
                    disambiguationBeans,
                    true
            );

            // 存入 DataQueryContext（供后续步骤使用）
            dqCtx.setIntentionType(intentionType);
            // Results are written only after every call has succeeded, so any failure leaves
            // earlier values in dqCtx untouched. The intention list always holds exactly one bean,
            // which was built from the raw resolvedQuery rather than the completed query.
            dqCtx.setDsl(dsl);
            dqCtx.setIntentions(Collections.singletonList(intentionBean));
            dqCtx.setCompletedQuery(completedQuery);
            dqCtx.setQuotedInfo(quotedInfo);

            // The success text embeds the intention type's enum name.
            return ToolResult.successText(DoraI18nUtils.getText(
                    locale,
                    "Fine-Plugin-ChatBI_Dora_Data_Query_Intent_Recognized_With_Type",
                    intentionType.name()));

        } catch (Exception e) {
            // The exception message may be null, in which case the failure text carries no detail.
            FineLoggerFactory.getLogger().error("NL2Intent failed", e);
            return ToolResult.failure(DoraI18nUtils.getText(
                    locale,
                    "Fine-Plugin-ChatBI_Dora_Data_Query_Intent_Recognize_Failed_With_Message",
                    e.getMessage()));
        }
    }

    /**
     * 从schema中找到指定modelId的modelSchema，找不到时取第一个
     */
    private SubjectModelSchemaBean findModelSchema(SubjectSchemaBean schemaBean, String modelId) {
        // A null return here is what call turns into the "no model schema" failure.
        if (schemaBean == null || CollectionUtils.isEmpty(schemaBean.getModels())) {
            return null;
        }
        // Example: with models [A, B], modelId "B" yields B, while "C" yields A;
        // StringUtils.equals is null-safe, so a null modelId matches the first model whose id is
        // also null.
        return schemaBean.getModels().stream()
                .filter(m -> StringUtils.equals(m.getModelId(), modelId))
                .findFirst()
                .orElse(schemaBean.getModels().get(0));
    }

    /**
     * 加载业务规则
     */
    private List<BusinessRuleBean> loadBusinessRules(String subjectId, SkillContext context) {
        // Only BUSINESS, FIELD and FILTER rules are kept: subject rules are fetched by the
        // standardized subject id, and global rules are filtered to the same types, with null
        // types dropped.
        List<BusinessType> allowedTypes = Arrays.asList(
                BusinessType.BUSINESS, BusinessType.FIELD, BusinessType.FILTER);
        List<BusinessRuleBean> rules = new ArrayList<>();
        // A failure is logged at info level and whatever was already collected is returned; for
        // example, if the subject lookup succeeds but the global lookup throws, only the subject
        // rules are returned.
        try {
            String standardSubjectId = ConversationSubjectUtil.getStandardSubjectId(subjectId);
            rules.addAll(businessRuleRepo.getBusinessRulesBySubjectIdAndBusinessTypes(standardSubjectId, allowedTypes));
            rules.addAll(businessRuleRepo.getGlobalBusinessRules().stream()
                    .filter(r -> r.getBusinessType() != null && allowedTypes.contains(r.getBusinessType()))
                    .collect(Collectors.toList()));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[NL2IntentTool] Failed to load business rules: {}", e.getMessage());
        }
        return rules;
    }
}
