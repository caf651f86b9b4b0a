/*
 * Turns the already resolved natural-language question into an intent type, a DSL and an intention
 * bean for one data-query step. All input comes from the DataQueryContext stored under the shared
 * key "dq_ctx", which earlier steps must fill with the resolved query, selected schema and model.
 * The three connector calls run in a fixed order: classification first, where a rejection stops
 * the flow before any DSL is built, then DSL generation, whose DSL and disambiguation list feed
 * the transfer call. Results are written back to that context only after all three calls return,
 * and errors come back as failure results instead of being thrown.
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
 * Intent Recognition Tool
 * <p>
 * Wraps AIConnector and CopilotConnector for:
 * 1. Intent recognition (intentionRecognition)
 * 2. Logic chain + DSL generation (logicChainQueryToDSL)
 * 3. Intent transfer (transferDSL2Intention)
 * <p>
 * After execution, everything is written to DataQueryContext:
 * - intentionType, dsl, intentions, completedQuery, quotedInfo
 */
@AutoBind
public class NL2IntentTool implements Tool {

    /**
     * Collaborators are looked up once from ConversationContext in the constructor and reused by
     * every call on this instance.
     */
    private final CopilotConnector copilotConnector;
    private final AIConnector aiConnector;
    private final com.solberix.plugin.conversation.service.query.QueryAssistant queryAssistant;
    private final com.solberix.plugin.conversation.repository.BusinessRuleRepo businessRuleRepo;

    public NL2IntentTool() {
        this.copilotConnector = ConversationContext.getBean(CopilotConnector.class);
        this.aiConnector = ConversationContext.getBean(AIConnector.class);
        this.queryAssistant = ConversationContext.getBean(QueryAssistant.class);
        this.businessRuleRepo = ConversationContext.getBean(BusinessRuleRepo.class);
    }

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // The id "nl2Intent" is fixed, while the display name and description are localized for
        // the given locale.
        return new ToolDefinition(
                "nl2Intent",
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_NL2Intent_Name"),
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_NL2Intent_Description"),
                new HashMap<>(),
                new HashMap<>(),
                ToolAnnotations.builder().build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // The request is never inspected; a missing "dq_ctx" entry yields null and a localized
        // failure, and the locale is resolved before this check so that message is localized too.
        DataQueryContext dqCtx = (DataQueryContext) context.getShared("dq_ctx");
        Locale locale = AgentLocaleUtils.resolveLocale(context);
        if (dqCtx == null) {
            return ToolResult.failure(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Context_Not_Initialized"));
        }

        try {
            // An earlier step must have produced the resolved query; without it there is nothing
            // to classify.
            QuerySentence resolvedQuery = dqCtx.getResolvedQuery();
            if (resolvedQuery == null) {
                return ToolResult.failure(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Resolved_Query_Not_Ready"));
            }

            ConversationChatSession session = dqCtx.getConversationSession();
            String subjectId = dqCtx.getSelectedSubjectId();
            Map<String, Boolean> fuzzMatchMap = dqCtx.getFuzzMatchMap();

            SubjectSchemaBean schemaBean = dqCtx.getSelectedSchema();
            // findModelSchema falls back to the first model when the id does not match, so this is
            // null only when the schema is null or has no models.
            SubjectModelSchemaBean modelSchema = findModelSchema(
                    schemaBean,
                    dqCtx.getSelectedModelId()
            );
            if (modelSchema == null) {
                return ToolResult.failure(DoraI18nUtils.getText(
                        locale,
                        "Fine-Plugin-ChatBI_Dora_Data_Query_Intent_Recognize_Failed_With_Message",
                        "No model schema found for subject " + subjectId));
            }

            // LLM config
            CopilotLLMConfigBean copilotConfig =
                    context.getAgentContext().getSession().getLlmConfig().toCopilotLLMConfigBean();

            // ---- Phase 1: Intent Recognition ----
            List<KnowledgeBean> matchedKnowledge = dqCtx.getMatchedKnowledge();
            // A null knowledge list is replaced with an empty one, so both connector calls below
            // receive a non-null list.
            if (matchedKnowledge == null) {
                matchedKnowledge = java.util.Collections.emptyList();
            }
            AIQuotedContentBean quotedContent = dqCtx.getAiQuotedContentBean();
            // A fresh bean stands in when nothing was quoted, so getQuotedSentence and the DSL
            // call below get a bean instead of null.
            if (quotedContent == null) {
                quotedContent = new AIQuotedContentBean();
            }
            AIIntentClassifyResponseBean classifyResult = copilotConnector.intentionRecognition(
                    resolvedQuery,
                    quotedContent.getQuotedSentence(),
                    modelSchema,
                    copilotConfig,
                    java.util.Collections.emptyList(),
                    new java.util.ArrayList<>(),
                    locale,
                    fuzzMatchMap,
                    matchedKnowledge
            );

            // The task list from classification is passed unchanged to DSL generation.
            IntentionType intentionType = classifyResult.getIntentType();
            List<String> tasks = classifyResult.getTasks();

            // A rejection prefers the classifier's own message and falls back to a localized
            // default when that is empty; nothing is written to the context on this path.
            if (intentionType == IntentionType.REJECTION) {
                String msg = StringUtils.isNotEmpty(classifyResult.getMessage())
                        ? classifyResult.getMessage()
                        : DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Rejection_Default");
                return ToolResult.failure(msg);
            }

            // ---- Phase 2: Logic Chain + DSL ----
            // disambiguationBeans: prefer getDisambiguation(), fallback to conversationSession.getDisambiguationBeans()
            List<com.solberix.plugin.conversation.bean.session.DisambiguationBean> disambiguationBeans =
                    dqCtx.getDisambiguation();
            // If both sources are empty, the original value from the context, which may be null or
            // an empty list, is passed to the DSL and transfer calls unchanged.
            if (CollectionUtils.isEmpty(disambiguationBeans)) {
                ConversationChatSession chatSession = dqCtx.getConversationSession();
                if (chatSession != null && CollectionUtils.isNotEmpty(chatSession.getDisambiguationBeans())) {
                    disambiguationBeans = chatSession.getDisambiguationBeans();
                }
            }

            // Unlike classification, which only gets the quoted sentence, DSL generation receives
            // the whole quoted-content bean together with the intent type and tasks.
            AIDSLResponseBean dslResponse = copilotConnector.logicChainQueryToDSL(
                    resolvedQuery,
                    quotedContent,
                    tasks,
                    modelSchema,
                    copilotConfig,
                    java.util.Collections.emptyList(),
                    new java.util.ArrayList<>(),
                    intentionType,
                    locale,
                    fuzzMatchMap,
                    disambiguationBeans,
                    matchedKnowledge
            );

            String dsl = dslResponse.getDsl();
            dslResponse.setDsl(dsl);
            // With an empty completed query the resolved text is kept: for a resolved query "sales
            // by region" and no completion, completedQuery is "sales by region".
            String completedQuery = StringUtils.isEmpty(dslResponse.getCompletedQuery())
                    ? resolvedQuery.getQuery()
                    : dslResponse.getCompletedQuery();

            // 计算补全查询的 QuerySentence
            QuerySentence completedSentence = resolvedQuery;
            // A completion is wrapped as a new sentence and passed through cutIfNeeded with the
            // session and subject; otherwise the resolved sentence itself is reused.
            if (StringUtils.isNotEmpty(dslResponse.getCompletedQuery())) {
                QuerySentence newSentence = QuerySentence.createSimpleSentence(dslResponse.getCompletedQuery());
                QuerySentence cutSentence = queryAssistant.cutIfNeeded(
                        newSentence,
                        session,
                        subjectId,
                        com.solberix.plugin.conversation.constants.AIFunction.CONVERSATION
                );
                completedSentence = cutSentence;
            }

            // Quoted info is derived from the intent type and the possibly completed sentence, not
            // from the raw resolved query.
            QuotedInfoDTO quotedInfo = QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(
                    intentionType,
                    completedSentence
            );

            // ---- Phase 3: Transfer DSL to Intention ----
            AIIntentionBean intentionBean = aiConnector.transferDSL2Intention(
                    resolvedQuery,
                    session.getChatSessionId(),
                    com.solberix.plugin.conversation.constants.AIFunction.CONVERSATION,
                    subjectId,
                    modelSchema.getModelId(),
                    dsl,
                    intentionType,
                    null,
                    locale,
                    disambiguationBeans,
                    true
            );

            // Write to context
            dqCtx.setIntentionType(intentionType);
            // The DSL stored here is the one returned by phase 2, and the single intention bean
            // from phase 3 is stored as a one-element list.
            dqCtx.setDsl(dsl);
            dqCtx.setIntentions(java.util.Collections.singletonList(intentionBean));
            dqCtx.setCompletedQuery(completedQuery);
            dqCtx.setQuotedInfo(quotedInfo);

            // The success text carries only the intent type name; the actual results travel
            // through the context.
            return ToolResult.successText(
                    DoraI18nUtils.getText(
                            locale,
                            "Fine-Plugin-ChatBI_Dora_Data_Query_Intent_Recognized_With_Type",
                            intentionType.name()
                    )
            );

        } catch (Exception e) {
            // Any exception from the lookups or connector calls ends here, logged with its stack
            // trace, and its message, which may be null, is placed in the localized failure text.
            FineLoggerFactory.getLogger().error("NL2Intent failed", e);
            return ToolResult.failure(
                    DoraI18nUtils.getText(
                            locale,
                            "Fine-Plugin-ChatBI_Dora_Data_Query_Intent_Recognize_Failed_With_Message",
                            e.getMessage()
                    )
            );
        }
    }

    /**
     * Returns the model whose id equals modelId (null-tolerant comparison), otherwise the first
     * model: for models [A, B] and modelId "C", A is returned.
     */
    private SubjectModelSchemaBean findModelSchema(SubjectSchemaBean schemaBean, String modelId) {
        if (schemaBean == null || CollectionUtils.isEmpty(schemaBean.getModels())) {
            return null;
        }
        return schemaBean.getModels().stream()
                .filter(m -> StringUtils.equals(m.getModelId(), modelId))
                .findFirst()
                .orElse(schemaBean.getModels().get(0));
    }

    /**
     * Load business rules for a subject
     */
    private List<BusinessRuleBean> loadBusinessRules(String subjectId, SkillContext context) {
        // Only business, field and filter rules are collected, both from the subject and from the
        // global set.
        List<com.solberix.plugin.conversation.type.BusinessType> allowedTypes = Arrays.asList(
                com.solberix.plugin.conversation.type.BusinessType.BUSINESS,
                com.solberix.plugin.conversation.type.BusinessType.FIELD,
                com.solberix.plugin.conversation.type.BusinessType.FILTER
        );

        List<BusinessRuleBean> rules = new java.util.ArrayList<>();
        try {
            // Subject-level rules are looked up by the standardized subject id rather than the raw
            // one.
            String standardSubjectId = com.solberix.plugin.conversation.util.ConversationSubjectUtil.getStandardSubjectId(subjectId);
            rules.addAll(businessRuleRepo.getBusinessRulesBySubjectIdAndBusinessTypes(standardSubjectId, allowedTypes));
            // Global rules with a null business type are dropped, as are those whose type falls
            // outside the allowed list.
            rules.addAll(businessRuleRepo.getGlobalBusinessRules().stream()
                    .filter(r -> r.getBusinessType() != null && allowedTypes.contains(r.getBusinessType()))
                    .collect(Collectors.toList()));
        } catch (Exception e) {
            // Failures are logged at info level and do not propagate; any rules added before the
            // failure are still returned, so the result can be partial or empty.
            FineLoggerFactory.getLogger().info("[NL2IntentTool] Failed to load business rules: {}", e.getMessage());
        }
        return rules;
    }
}
