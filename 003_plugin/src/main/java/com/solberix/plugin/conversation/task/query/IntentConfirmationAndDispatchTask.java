/*
 * Works out which subject, data model and tokenized sentence a user's question targets, asks the
 * copilot connector to classify its intent, turns the sentence into intention beans through a DSL
 * round trip, and then appends the follow-up tasks for that intent. realExecute drives the whole
 * flow. When the context holds an intent-confirmation form, it applies the user's clarifications;
 * otherwise it uses a subject-ranking result or the session's single subject. State moves only
 * through TaskContext keys: it reads "sentence", "quotedContent", "intentConfirmForm",
 * "rankSubjectResult" and knowledge entries, and writes "finalSentence", "aiIntentionBeans",
 * "quotedInfo", "queryList" and others. The intention description runs before any task is pushed,
 * and a rejection interrupts every remaining task.
 */
package com.solberix.plugin.conversation.task.query;

import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.bean.RankSubjectResultBean;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.bean.chat.AIDSLResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentClassifyResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.common.AdditiveType;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.copilot.SchemaLinkResponse;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.config.PredictConfig;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.dto.task.IntentClarificationSubjectFormDTO;
import com.solberix.plugin.conversation.exception.AiIntentAbsentException;
import com.solberix.plugin.conversation.exception.NotSupportPredictException;
import com.solberix.plugin.conversation.exception.QueryModelIdNotFoundException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.i18n.utils.I18nTemplateUtil;
import com.solberix.plugin.conversation.service.ChatOperationService;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.task.attribution.AttributionAnalysisQueryTask;
import com.solberix.plugin.conversation.task.attribution.AttributionConclusionTask;
import com.solberix.plugin.conversation.task.attribution.AttributionFactorCalculationTask;
import com.solberix.plugin.conversation.task.attribution.AttributionVisualizationTask;
import com.solberix.plugin.conversation.task.multi.DependentQueryTask;
import com.solberix.plugin.conversation.task.multi.StructuredSubProblemFrameworkTask;
import com.solberix.plugin.conversation.task.multi.SubProblemConclusionTask;
import com.solberix.plugin.conversation.task.multi.SubProblemVisualizationTask;
import com.solberix.plugin.conversation.task.predict.ExecutePredictionTask;
import com.solberix.plugin.conversation.task.predict.PredictionVisualizationTask;
import com.solberix.plugin.conversation.task.predict.QueryHistoryDataTask;
import com.solberix.plugin.conversation.task.predict.SelectPredictionModelTask;
import com.solberix.plugin.conversation.task.utils.IntentionDescriptionUtils;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.type.EffectRule;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * A pipeline step run through realExecute. Its getType value also labels the stage of the
 * additive-field notes written while building intentions.
 */
public class IntentConfirmationAndDispatchTask extends AbstractTask {
    /**
     * The collaborators are fetched from ConversationContext when the task object is constructed,
     * so that context must be able to supply every one of these beans at that moment.
     */
    private final ChatService chatService = ConversationContext.getBean(ChatService.class);
    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);

    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final ChatOperationService chatOperationService = ConversationContext.getBean(ChatOperationService.class);
    private final DCFieldRelationService fieldRelationService = ConversationContext.getBean(DCFieldRelationService.class);

    @Override
    protected void realExecute(TaskContext context) throws Exception {
        // The session must be a ConversationChatSession, or this cast fails with
        // ClassCastException.
        ConversationChatSession conversationSession = (ConversationChatSession) context.getSession();
        // A focused subject is required; its absence raises AISessionNotFocusSubjectException
        // instead of continuing with no schema.
        ConversationSubjectSessionInfo conversationSubjectSessionInfo = conversationSession.getFocusingSubject()
                .orElseThrow(AISessionNotFocusSubjectException::new);
        SubjectSchemaBean schemaBean = conversationSubjectSessionInfo.getSchemaBean();
        String subjectId = conversationSubjectSessionInfo.getSubjectId();
        // The fuzzy-match map is computed for the subject focused at entry. It is not recomputed
        // after a subject switch from the confirmation form below, so later calls still receive
        // the original subject's map.
        Map<String, Boolean> fuzzMatchMap = queryAssistant.getFuzzMatchMap(schemaBean.getSubjectId());
        // The raw question is mandatory; without it the step fails with a plain RuntimeException.
        QuerySentence question = context.<QuerySentence>getContextValue("sentence")
                .orElseThrow(() -> new RuntimeException("sentence not found in context"));
        AIFunction aiFunction = AIFunction.CONVERSATION;
        Locale language = context.getLocale();
        // Quoted content is optional and stays null when absent; buildAIQuotedContentBean receives
        // the null and still returns a bean that later code dereferences.
        QuotedContentDTO quotedContent = context.<QuotedContentDTO>getContextValue("quotedContent")
                .orElse(null);
        AIQuotedContentBean aiQuotedContentBean = queryAssistant.buildAIQuotedContentBean(conversationSession, quotedContent);

        // Copying into a HashSet collapses quoted disambiguation entries that are equal, before
        // they are passed to cutIfNeeded.
        Set<DisambiguationBean> quotedDisambiguation = new HashSet<>();
        if (aiQuotedContentBean.getQuotedDisambiguationBeans() != null) {
            quotedDisambiguation.addAll(aiQuotedContentBean.getQuotedDisambiguationBeans());
        }
        // 对原始问题进行分词，切词确定换表
        QuerySentence finalSentence = queryAssistant.cutIfNeeded(question, conversationSession, subjectId,
                AIFunction.CONVERSATION, quotedDisambiguation);
        // The model id from cutting is only a default. A quoted sentence's model id overrides it,
        // so a follow-up question stays on the model of the question it quotes.
        String finalModelId = finalSentence.getModelId();
        if (aiQuotedContentBean.getQuotedSentence() != null) {
            finalModelId = aiQuotedContentBean.getQuotedSentence().getModelId();
        }
        // A present form means the user answered a clarification prompt, and its choices drive
        // subject, model and disambiguation below.
        Optional<IntentClarificationSubjectFormDTO> optionalIntentConfirmForm = context.getContextValue("intentConfirmForm");

        List<DisambiguationBean> currentDisambiguationList = new ArrayList<>();
        // Clarification branch: correct field names, optionally switch subject and persist
        // choices, merge knowledge-derived entries, pick the model, then cut the question again
        // with all disambiguation.
        if (optionalIntentConfirmForm.isPresent()) {
            IntentClarificationSubjectFormDTO intentClarificationSubjectFormDTO = optionalIntentConfirmForm.get();
            // 消歧
            if (intentClarificationSubjectFormDTO.getDisambiguationList() != null) {
                // The form's own list is used directly, so correctFieldNames and the ignore
                // marking below change the form's beans in place until the filter at the next
                // stage builds a new list.
                currentDisambiguationList = intentClarificationSubjectFormDTO.getDisambiguationList();
            }
            // 判断是否需要修正
            correctFieldNames(currentDisambiguationList, schemaBean);
            // Only a non-DC subject option switches the focus; a DC subject id in the option
            // leaves the current subject in place.
            if (intentClarificationSubjectFormDTO.getSubjectOption() != null &&
                    !ConversationSubjectUtil.isDCSubjectId(intentClarificationSubjectFormDTO.getSubjectOption().getSubjectId())) {
                subjectId = intentClarificationSubjectFormDTO.getSubjectOption().getSubjectId();
                // Switching changes session state, so the session info and schemaBean are fetched
                // again, and the local subjectId now feeds every later call.
                conversationSession.switchFocusingSubject(subjectId);
                conversationSubjectSessionInfo = conversationSession.getFocusingSubject()
                        .orElseThrow(AISessionNotFocusSubjectException::new);
                schemaBean = conversationSubjectSessionInfo.getSchemaBean();
                // Sentence and word disambiguation are saved only when the subject is switched and
                // the user asked to keep the choices.
                if (intentClarificationSubjectFormDTO.isKeepDisambiguation()) {
                    chatOperationService.saveSentenceDisambiguation(context.getUserAuthority(), context.getQueryId(), subjectId,
                            question, conversationSession);
                    // 保存词语的消歧信息
                    chatOperationService.saveWordDisambiguationList(context.getUserAuthority(), subjectId,
                            currentDisambiguationList.stream().map(DisambiguationBean::getWord).collect(Collectors.toList()),
                            conversationSession);
                }
            }
            // 未指定表的消歧项标记为忽略
            for (DisambiguationBean disambiguationBean : currentDisambiguationList) {
                if (StringUtils.isEmpty(disambiguationBean.getTableId())) {
                    disambiguationBean.setIgnored(true);
                    disambiguationBean.setSubjectId(subjectId);
                    disambiguationBean.setModelId(finalModelId);
                }
            }

            // Kept choices are persisted and published under "disambiguationList" before the
            // "__INTELLIGENT__" filter, so the stored list still contains those entries.
            if (intentClarificationSubjectFormDTO.isKeepDisambiguation()) {
                chatService.disambiguate(context.getQueryId(), currentDisambiguationList, context.getSession().getSessionId(), context.getUserAuthority());
                context.putContextValue("disambiguationList", currentDisambiguationList);
            }
            // 过滤掉字段名为“__INTELLIGENT__”的消歧项
            currentDisambiguationList = currentDisambiguationList.stream()
                    .filter(d -> !StringUtils.equals(d.getFieldName(), "__INTELLIGENT__"))
                    .collect(Collectors.toList());
            // 如果有知识库返回消歧，处理
            addDisambiguationByKnowledge(context, subjectId, currentDisambiguationList);
            // 如果有消歧选择对象，重新选择modelId
            finalModelId = thinkingDataObjectAndGetFinalModelId(context, schemaBean, currentDisambiguationList, finalModelId);
            // 再次切词
            ArrayList<DisambiguationBean> disambiguationBeans = new ArrayList<>(conversationSession.getDisambiguationBeans());
            disambiguationBeans.addAll(currentDisambiguationList);
            // The question is cut again with session and current disambiguation together; the
            // model id this cut returns then replaces the one chosen from disambiguation.
            finalSentence = aiConnector.cut(question, new ArrayList<>(disambiguationBeans), conversationSession.getChatSessionId(),
                    subjectId, aiFunction);
            // 以重新切词结果的modelId为准
            if (!StringUtils.equals(finalModelId, finalSentence.getModelId())) {
                finalModelId = finalSentence.getModelId();
            }
            // Round disambiguation is built only after the second cut, from the quoted entries
            // plus the current ones when they were not kept.
            constructRoundsDisambiguationBeans(context, aiQuotedContentBean, intentClarificationSubjectFormDTO, currentDisambiguationList);
        } else {
            // No form: a subject-ranking result, if present, supplies the sentence and the subject
            // options.
            Optional<RankSubjectResultBean> rankSubjectResult = context.getContextValue("rankSubjectResult");
            List<SubjectOptionDTO> subjectOptions = new ArrayList<>();
            if (rankSubjectResult.isPresent()) {
                RankSubjectResultBean rankSubjectResultBean = rankSubjectResult.get();
                // The top-ranked sentence replaces the cut result and its model id, so the ranked
                // sentence list must not be empty or get(0) throws.
                QuerySentence querySentence = rankSubjectResultBean.getAiRankResult().getRankedSentences().get(0);
                // 更换切词结果
                finalModelId = querySentence.getModelId();
                finalSentence = querySentence;
                subjectOptions.addAll(rankSubjectResultBean.getSubjectOptions());
            } else if (!conversationSession.isMultiSubjects()) {
                SubjectOptionDTO subjectOptionDTO = new SubjectOptionDTO();
                subjectOptionDTO.setSubjectId(finalSentence.getSubjectId());
                subjectOptionDTO.setSubjectName(schemaBean.getSubjectName());
                subjectOptions.add(subjectOptionDTO);
            }
            // Only writes thinking text; the model id is not changed here.
            thinkingWhenOneModelWithoutConfirm(context, subjectOptions, schemaBean, question, finalModelId, context.getLocale());
            // round 的消歧信息 = 引导问对应的消歧 + 本轮的消歧（若有）
            if (aiQuotedContentBean.getQuotedDisambiguationBeans() != null) {
                context.putContextValue("roundDisambiguationBeans", new ArrayList<>(aiQuotedContentBean.getQuotedDisambiguationBeans()));
            }
        }

        // Attaching round disambiguation here must come before thinkingCustomFields, because
        // getDisambiguationTransferNameSet reads these beans back from the current round.
        Optional<List<DisambiguationBean>> roundDisambiguationOpt = context.getContextValue("roundDisambiguationBeans");
        if (roundDisambiguationOpt.isPresent() && context.getCurrentRound() instanceof ConversationHistoryRound) {
            ((ConversationHistoryRound) context.getCurrentRound()).setDisambiguationBeans(roundDisambiguationOpt.get());
        }
        // Both branches can end with a null model id, and it is rejected here before any schema
        // lookup.
        if (finalModelId == null) {
            throw new QueryModelIdNotFoundException();
        }
        // The settled sentence is published before schema and knowledge lookups, so it is already
        // in the context if a later step throws.
        context.putContextValue("finalSentence", finalSentence);
        // Looked up in the possibly switched schema; an id absent from that schema raises
        // QueryModelIdNotFoundException.
        SubjectModelSchemaBean subjectModelSchemaBean = getSubjectModelSchemaBean(finalModelId, schemaBean);
        thinkingCustomFields(context, finalSentence, subjectModelSchemaBean);
        List<BusinessType> businessTypeList = Arrays.asList(BusinessType.BUSINESS, BusinessType.FIELD, BusinessType.FILTER);
        // Subject rules are resolved for the user under the standard form of the subject id; they
        // reach showIntentionDescription but not the classification call.
        List<BusinessRuleBean> currentSubjectBusinessRuleBeanList = configService.getEffectiveBusinessForUser(
                ConversationSubjectUtil.getStandardSubjectId(schemaBean.getSubjectId()),
                businessTypeList,
                conversationSession.getUserId());
        // Global rules live under the fixed subject id "GLOBAL_ALIASE_SUBJECT_ID" and are fetched
        // with the same three business types.
        List<BusinessRuleBean> globalBusinessRuleBeanList = configService.getBusinessRulesBySubjectIdAndBusinessTypes(
                "GLOBAL_ALIASE_SUBJECT_ID", businessTypeList);
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        // finalSentence is reassigned above, so a lambda cannot capture it; this local copy is
        // effectively final.
        QuerySentence sentence = finalSentence;
        // schemaLink runs only when the context has no precomputed knowledge list. Its result goes
        // only to intention recognition and is not written back, so getAiIntentionBean reads the
        // context key on its own.
        List<KnowledgeBean> matchedAndForceKnowledgeBeans = context.<List<KnowledgeBean>>getContextValue("matchedAndForceKnowledgeBeans")
                .orElseGet(() -> schemaLink(sentence.getSubjectId(), conversationSession, sentence, aiQuotedContentBean.getQuotedSentence(),
                        language));
        // An empty list stands in the subject-rule position, while global rules, fuzzy matches and
        // knowledge are passed through.
        AIIntentClassifyResponseBean intentionClassify = copilotConnector.intentionRecognition(finalSentence,
                aiQuotedContentBean.getQuotedSentence(),
                subjectModelSchemaBean, copilotLLMConfigBean, Collections.emptyList(),
                globalBusinessRuleBeanList, language, fuzzMatchMap, matchedAndForceKnowledgeBeans);
        IntentionType intentionType = intentionClassify.getIntentType();
        List<String> tasks = intentionClassify.getTasks();

        // Description must run before dispatch. It fills "aiIntentionBeans" and "queryList", and
        // for a rejection it interrupts all tasks.
        showIntentionDescription(context, intentionType, finalSentence, aiQuotedContentBean, tasks, subjectModelSchemaBean,
                schemaBean, copilotLLMConfigBean, currentSubjectBusinessRuleBeanList, globalBusinessRuleBeanList,
                language, fuzzMatchMap, conversationSession, subjectId, aiFunction, quotedContent,
                intentionClassify, new HashSet<>(currentDisambiguationList));
        // Follow-up tasks are appended last, so they see everything this step put in the context.
        pushTasksByIntentType(context, intentionType, subjectId);
    }

    /**
     * Round disambiguation is the quoted entries plus the current ones, but only when the user
     * chose not to keep them; kept entries were already persisted through
     * chatService.disambiguate. Nothing is written when the result is empty, so the round's beans
     * stay untouched.
     */
    private static void constructRoundsDisambiguationBeans(TaskContext context, AIQuotedContentBean aiQuotedContentBean,
                                                           IntentClarificationSubjectFormDTO intentClarificationSubjectFormDTO,
                                                           List<DisambiguationBean> currentDisambiguationList) {
        List<DisambiguationBean> roundDisambiguation = new ArrayList<>();
        if (aiQuotedContentBean.getQuotedDisambiguationBeans() != null) {
            roundDisambiguation.addAll(aiQuotedContentBean.getQuotedDisambiguationBeans());
        }
        if (!intentClarificationSubjectFormDTO.isKeepDisambiguation()) {
            roundDisambiguation.addAll(currentDisambiguationList);
        }
        if (!roundDisambiguation.isEmpty()) {
            context.putContextValue("roundDisambiguationBeans", roundDisambiguation);
        }
    }

    // 修正字段名
    private static void correctFieldNames(List<DisambiguationBean> currentDisambiguationList, SubjectSchemaBean schemaBean) {
        for (DisambiguationBean bean : currentDisambiguationList) {
            if (StringUtils.isNotEmpty(bean.getTableId())
                    && StringUtils.isNotEmpty(bean.getFieldName())
                    && StringUtils.isEmpty(bean.getTransferName())) {
                String originName = schemaBean.findOriginName(bean.getTableId(), bean.getFieldName());
                if (!StringUtils.equals(originName, bean.getFieldName())) {
                    bean.setTransferName(bean.getFieldName());
                    bean.setFieldName(originName);
                }
            }
        }
    }

    /**
     * Collects, for tokens without fuzzy matches, the user's wording mapped to the configured
     * table name, field transfer name, enum value or expansion. It emits one thinking block when
     * any mapping was found. Tokens whose table field appears among the round's disambiguation
     * field names are skipped in every branch except the table-name branch.
     */
    private void thinkingCustomFields(TaskContext context, QuerySentence querySentence, SubjectModelSchemaBean modelSchemaBean) throws IOException {
        // 常规知识，将配置的自定义字段名称、表名称记录下来，并进行思考提示
        Map<String, String> tableMap = new HashMap<>();
        Map<String, String> fieldMap = new HashMap<>();
        // Holds the field names of the round's disambiguation beans and is compared with each
        // token's table field.
        Set<String> disambiguationTransferNames = getDisambiguationTransferNameSet(context);
        for (QueryToken token : querySentence.getTokens()) {
            String text = token.getText();
            String tableField = token.getTableField();
            // Example: the token "orders" pointing to a table named "Sales Orders" records
            // "orders" → "Sales Orders"; an identical name records nothing.
            if (token.getType() == WordType.TABLE_NAME && token.getFuzzMatchList().isEmpty()) {
                String tableId = token.getTableId();
                TableSchemaBean tableSchemaBean = modelSchemaBean.getTables().stream()
                        .filter(table -> StringUtils.equals(tableId, table.getTableId()))
                        .findFirst()
                        .orElse(null);
                if (tableSchemaBean != null && !StringUtils.equals(tableSchemaBean.getTableName(), text)) {
                    tableMap.put(text, tableSchemaBean.getTableName());
                }
            } else if (token.getType() == WordType.DIMENSION || token.getType() == WordType.METRIC) {
                if (token.getFuzzMatchList().isEmpty()) {
                    // Only the first matched field's transfer name is compared with the token
                    // text.
                    List<TableFieldDataBean> fields = modelSchemaBean.findField(token.getTableId(), token.getTableField());
                    if (!fields.isEmpty() && !StringUtils.equals(fields.get(0).getFieldData().getField().getTransferName(), text) &&
                            !disambiguationTransferNames.contains(tableField)) {
                        fieldMap.put(text, fields.get(0).getFieldData().getField().getTransferName());
                    }
                }
            } else if (token.getType() == WordType.DIMENSION_ENUM && token.getFuzzMatchList().isEmpty() &&
                    !StringUtils.equals(token.getDimensionEnum(), text) &&
                    !disambiguationTransferNames.contains(tableField)) {
                fieldMap.put(text, token.getDimensionEnum());
            } else if (token.getType() == WordType.SLANG && !token.getExpandedTokens().isEmpty() &&
                    !disambiguationTransferNames.contains(tableField)) {
                // The slang token maps to its expansion texts joined by ", ". For example, "KPI"
                // expanding to "sales" and "profit" records "sales, profit".
                fieldMap.put(text, token.getExpandedTokens().stream().map(QueryToken::getText).collect(Collectors.joining(", ")));
            } else if (token.getType() == WordType.PARAMETER && !token.getExpandedTokens().isEmpty() && !disambiguationTransferNames.contains(tableField)) {
                // Each expanded token contributes tableField.dimensionEnum with no separator
                // between items, so region=East and city=Paris give "region.Eastcity.Paris".
                StringBuilder parameterBuilder = new StringBuilder();
                for (QueryToken expandedToken : token.getExpandedTokens()) {
                    parameterBuilder.append(expandedToken.getTableField()).append(".").append(expandedToken.getDimensionEnum());
                }
                fieldMap.put(text, parameterBuilder.toString());
            }
        }
        // 应用规则提示
        if (!fieldMap.isEmpty() || !tableMap.isEmpty()) {
            StringBuilder customFieldThinking = new StringBuilder();
            Locale userLocale = context.getLocale();
            customFieldThinking.append("\n\n").append(getLocalText(userLocale, "Fine-Plugin-ChatBI_Knowledge_Config_Found"));

            // The configured name is passed before the user's wording to each template.
            tableMap.forEach((key, value) -> customFieldThinking.append(getLocalText(userLocale, "Fine-Plugin-ChatBI_Knowledge_Config_Table", value, key)).append("\n"));
            fieldMap.forEach((key, value) -> customFieldThinking.append(getLocalText(userLocale, "Fine-Plugin-ChatBI_Knowledge_Config_Field", value, key)).append("\n"));
            customFieldThinking.append("\n\n");
            thinking(context, customFieldThinking.toString());
        }
    }

    @NotNull
    private static Set<String> getDisambiguationTransferNameSet(TaskContext context) {
        Set<String> disambiguationTransferNames = new HashSet<>();
        ConversationHistoryRound currentRound = context.getCurrentRound() instanceof ConversationHistoryRound
                ? (ConversationHistoryRound) context.getCurrentRound() : null;
        if (currentRound != null) {
            List<DisambiguationBean> disambiguationBeans = currentRound.getDisambiguationBeans();
            if (CollectionUtils.isNotEmpty(disambiguationBeans)) {
                disambiguationBeans.stream()
                        .map(DisambiguationBean::getFieldName)
                        .filter(StringUtils::isNotEmpty)
                        .forEach(disambiguationTransferNames::add);
            }
        }
        return disambiguationTransferNames;
    }

    /**
     * Appends the tasks for the intent in execution order. REJECTION and any other type add
     * nothing, which leaves the interruption from refuse as the only effect for a rejection.
     * Conclusion tasks are added only when the code agent is enabled.
     */
    private void pushTasksByIntentType(TaskContext context, IntentionType intentionType, String subjectId) {
        switch (intentionType) {
            case NORMAL_QUERY:
                context.addTask(new NormalDataQueryTask());
                if (queryAssistant.isCodeAgentEnabled()) {
                    context.addTask(new DataQueryConclusionTask());
                }
                break;
            case KEY_DRIVER_ANALYSIS:
                context.addTask(new AttributionAnalysisQueryTask());
                context.addTask(new AttributionFactorCalculationTask());
                context.addTask(new AttributionVisualizationTask());
                // The attribution conclusion needs the analysis-summary switch on and a non-DC
                // subject.
                if (CopilotConfig.getInstance().getLlmEnableBean().isAnalysisSummaryEnabled() && !ConversationSubjectUtil.isDCSubjectId(subjectId)) {
                    // 数仓主题不生成归因总结结论
                    context.addTask(new AttributionConclusionTask());
                }
                break;
            case FORECAST:
                // Throws before any forecast task is queued, so a disabled prediction feature
                // leaves no partial forecast pipeline.
                checkForecastEnable(context);
                context.addTask(new QueryHistoryDataTask());
                context.addTask(new SelectPredictionModelTask());
                context.addTask(new ExecutePredictionTask());
                context.addTask(new PredictionVisualizationTask());
                break;
            case MULTI_QUERY:
                context.addTask(new StructuredSubProblemFrameworkTask());
                context.addTask(new SubProblemVisualizationTask());
                if (queryAssistant.isCodeAgentEnabled()) {
                    context.addTask(new SubProblemConclusionTask());
                }
                break;
            case DEPENDENT_QUERY:
                context.addTask(new DependentQueryTask());
                context.addTask(new SubProblemVisualizationTask());
                if (queryAssistant.isCodeAgentEnabled()) {
                    context.addTask(new SubProblemConclusionTask());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fails with a localized NotSupportPredictException when prediction is disabled in
     * PredictConfig.
     */
    private void checkForecastEnable(TaskContext context) {
        if (!PredictConfig.getInstance().isEnable()) {
            throw new NotSupportPredictException(getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_Predict_Config_Disabled"));
        }
    }

    /**
     * Writes the data-object thinking for the no-form branch. DC subjects get the DC note;
     * otherwise the direct subject name or a ranking table is shown, or nothing at all.
     */
    private void thinkingWhenOneModelWithoutConfirm(TaskContext context, List<SubjectOptionDTO> subjectOptions,
                                                    SubjectSchemaBean schemaBean, QuerySentence question, String finalModelId, Locale userLocale) throws IOException {
        if (ConversationSubjectUtil.isDCSubjectId(schemaBean.getSubjectId())) {
            thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Confirm_By_History_Knowledge_DC") + "\n\n");
        } else if (subjectOptions.size() == 1 && schemaBean.getModels().size() == 1 || !question.isEditable()) {
            thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_Locate_Data_Object") + "\n");
            thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_DATA") + schemaBean.getSubjectName() + "\n\n");
        } else if (subjectOptions.size() == 1) {
            thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_QUERY_RANK_TABLE") + "\n\n");
            List<String> modelNameList = new ArrayList<>();
            for (SubjectModelSchemaBean model : schemaBean.getModels()) {
                if (StringUtils.equals(finalModelId, model.getModelId())) {
                    // The model name is its table names joined by "-", leaving out tables named
                    // "public_fields". For example, Orders, public_fields and Customers give
                    // "Orders-Customers".
                    String modelName = model.getTables().stream().map(TableSchemaBean::getTableName).filter(n ->
                            !StringUtils.equals(n, "public_fields")).collect(Collectors.joining("-"));
                    modelNameList.add(modelName);
                }
            }
            // The table is wrapped in a code fence inside the thinking stream.
            thinking(context, "```\n" + getMarkdownRank(modelNameList, context.getLocale()) + "\n```");
        }
    }

    /**
     * Splits the user's effective rules of four business types into SMART and FORCE knowledge,
     * asks the copilot connector which SMART items link to the sentence, and returns all FORCE
     * items followed by the matched SMART ones. It returns null when there are neither SMART nor
     * global items, even if FORCE items exist.
     */
    private List<KnowledgeBean> schemaLink(String subjectId, ConversationChatSession conversationChatSession,
                                           QuerySentence querySentence, QuerySentence quotedSentence, Locale language) {
        List<BusinessType> businessTypes = Arrays.asList(BusinessType.FIELD, BusinessType.FILTER, BusinessType.BUSINESS, BusinessType.RESULT);
        List<BusinessRuleBean> allBusinessRulesList = configService.getEffectiveBusinessForUser(
                ConversationSubjectUtil.getStandardSubjectId(subjectId),
                businessTypes,
                conversationChatSession.getUserId());
        // groupingBy rejects null keys, so every rule must carry a non-null effect rule.
        Map<EffectRule, List<KnowledgeBean>> knowledgeByEffectRule = allBusinessRulesList.stream()
                .collect(Collectors.groupingBy(BusinessRuleBean::getEffectRule,
                        Collectors.mapping(KnowledgeBean::of, Collectors.toList())));
        List<KnowledgeBean> smartKnowledgeBeanList = knowledgeByEffectRule.getOrDefault(EffectRule.SMART, Collections.emptyList());
        List<KnowledgeBean> forceKnowledgeBeanList = knowledgeByEffectRule.getOrDefault(EffectRule.FORCE, Collections.emptyList());
        List<KnowledgeBean> globalKnowledgeBeans = configService.getBusinessRulesBySubjectIdAndBusinessTypes(
                        "GLOBAL_ALIASE_SUBJECT_ID", businessTypes)
                .stream()
                .map(KnowledgeBean::of)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(smartKnowledgeBeanList) && CollectionUtils.isEmpty(globalKnowledgeBeans)) {
            return null;
        }
        // Descriptions of both SMART and FORCE items are cut before linking, even though only
        // SMART items are sent for matching.
        queryAssistant.cutKnowledgeDescription(conversationChatSession, subjectId, smartKnowledgeBeanList);
        queryAssistant.cutKnowledgeDescription(conversationChatSession, subjectId, forceKnowledgeBeanList);
        // The subject is found with isSameSubject rather than plain equality; no match raises a
        // RuntimeException.
        ConversationSubjectSessionInfo conversationSubjectSessionInfo = conversationChatSession.getAvailableSubjectSessionInfos().stream()
                .filter(subjectSessionInfo -> ConversationSubjectUtil.isSameSubject(subjectSessionInfo.getSubjectId(), subjectId))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("subject session info not found: " + subjectId));
        Map<String, Boolean> fuzzMatchMap = queryAssistant.getFuzzMatchMap(subjectId);
        // The sentence's model id must exist in that subject's schema, or a RuntimeException is
        // thrown.
        SubjectModelSchemaBean subjectModelSchemaBean = conversationSubjectSessionInfo.getSchemaBean().getModels().stream()
                .filter(model -> StringUtils.equals(model.getModelId(), querySentence.getModelId()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("model id not found: " + querySentence.getModelId()));
        SchemaLinkResponse schemaLinkResponse = copilotConnector.schemaLinkByKnowledge(
                querySentence, quotedSentence, subjectModelSchemaBean,
                globalKnowledgeBeans,
                configService.getCopilotLLMConfigBean(),
                smartKnowledgeBeanList,
                language,
                fuzzMatchMap);
        // Returned ids go into a set, so duplicates collapse and the SMART list keeps its own
        // order and entries.
        Set<String> knowledgeIdSet = new HashSet<>(schemaLinkResponse.getKnowledges());
        List<KnowledgeBean> matchedKnowledgeBeans = smartKnowledgeBeanList.stream()
                .filter(k -> knowledgeIdSet.contains(k.getId()))
                .collect(Collectors.toList());
        return Stream.concat(forceKnowledgeBeanList.stream(), matchedKnowledgeBeans.stream()).collect(Collectors.toList());
    }

    /**
     * Appends the entries the knowledge step produced for this subject id, without removing
     * duplicates; a missing map or subject key adds nothing.
     */
    private static void addDisambiguationByKnowledge(TaskContext context, String subjectId, List<DisambiguationBean> disambiguationList) {
        Optional<Map<String, List<DisambiguationBean>>> subjectId2DisambiguationByKnowledge =
                context.getContextValue("subjectId2DisambiguationByKnowledge");
        if (subjectId2DisambiguationByKnowledge.isPresent()) {
            List<DisambiguationBean> disambiguationBeanListByKnowledge = subjectId2DisambiguationByKnowledge.get().get(subjectId);
            if (disambiguationBeanListByKnowledge != null) {
                disambiguationList.addAll(disambiguationBeanListByKnowledge);
            }
        }
    }

    /**
     * Builds intention beans and their thinking by intent type. The three single-query types each
     * build one bean. MULTI_QUERY builds one bean per resolved sub-query. DEPENDENT_QUERY stores a
     * builder function for later use. REJECTION replies and interrupts, and any other type raises
     * AiIntentAbsentException.
     */
    private void showIntentionDescription(TaskContext context, IntentionType intentionType, QuerySentence finalSentence,
                                          AIQuotedContentBean aiQuotedContentBean,
                                          List<String> tasks, SubjectModelSchemaBean subjectModelSchemaBean,
                                          SubjectSchemaBean schemaBean, CopilotLLMConfigBean copilotLLMConfigBean,
                                          List<BusinessRuleBean> currentSubjectBusinessRuleBeanList,
                                          List<BusinessRuleBean> globalBusinessRuleBeanList,
                                          Locale language, Map<String, Boolean> fuzzMatchMap,
                                          ConversationChatSession conversationSession, String subjectId,
                                          AIFunction aiFunction, QuotedContentDTO quotedContent,
                                          AIIntentClassifyResponseBean intentionClassify,
                                          Set<DisambiguationBean> currentDisambiguation) throws IOException {
        switch (intentionType) {
            case NORMAL_QUERY:
            case KEY_DRIVER_ANALYSIS:
            case FORECAST: {
                AIIntentionBean aiIntentionBean = getAiIntentionBean(context, finalSentence, aiQuotedContentBean, tasks,
                        subjectModelSchemaBean, copilotLLMConfigBean, currentSubjectBusinessRuleBeanList,
                        globalBusinessRuleBeanList, intentionType, language, fuzzMatchMap,
                        conversationSession, subjectId, aiFunction, quotedContent, currentDisambiguation, false);
                // The list is created on first use and appended to, so beans from every call in
                // this request accumulate under "aiIntentionBeans".
                context.computeContextIfAbsent("aiIntentionBeans", ArrayList::new).add(aiIntentionBean);
                // An empty result is fatal for single queries, but the bean has already been added
                // to the context when the exception is thrown.
                if (CollectionUtils.isNotEmpty(aiIntentionBean.getIntentions())) {
                    // The description covers only the first intention in the bean.
                    thinking(context, Collections.singletonList("\n\n" +
                            IntentionDescriptionUtils.getIntentionDescription(schemaBean, aiIntentionBean.getIntentions().get(0),
                                    context.getLocale())));
                } else {
                    throw new AiIntentAbsentException();
                }
                break;
            }
            case MULTI_QUERY: {
                // 输出多数据查询思考内容 显示的是给AI用的composed query
                thinking(context, getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_Sub_Problem_Decompose") + "\n\n");
                // Each resolved query is shown, cut as its own sentence pinned to the chosen
                // model, and turned into a bean.
                List<AIIntentClassifyResponseBean.ResolvedQuery> queryList = intentionClassify.getQueryList();

                for (int i = 0; i < queryList.size(); i++) {
                    AIIntentClassifyResponseBean.ResolvedQuery resolvedQuery = queryList.get(i);
                    thinking(context, resolvedQuery.getResolvedQuery() + "\n\n");
                    // 切词并创建 QuerySentence
                    QuerySentence simpleSentence = QuerySentence.createSimpleSentence(resolvedQuery.getResolvedQuery(), subjectId);
                    simpleSentence.setModelId(subjectModelSchemaBean.getModelId());
                    simpleSentence.setEditable(false);
                    QuerySentence subSentence = queryAssistant.cutIfNeeded(simpleSentence, conversationSession, subjectId, aiFunction);
                    AIIntentionBean aiIntentionBean = getAiIntentionBean(context, subSentence, aiQuotedContentBean,
                            resolvedQuery.getTasks(), subjectModelSchemaBean, copilotLLMConfigBean, currentSubjectBusinessRuleBeanList,
                            globalBusinessRuleBeanList, intentionType, language, fuzzMatchMap,
                            conversationSession, subjectId, aiFunction, quotedContent, currentDisambiguation, false);
                    context.computeContextIfAbsent("aiIntentionBeans", ArrayList::new).add(aiIntentionBean);

                    // Unlike the single-query case, an empty intention list here only skips the
                    // description. The last sub-query uses the list-taking thinking overload and
                    // the earlier ones use the string overload.
                    if (CollectionUtils.isNotEmpty(aiIntentionBean.getIntentions())) {
                        if (i == queryList.size() - 1) {
                            thinking(context, Collections.singletonList(
                                    IntentionDescriptionUtils.getIntentionDescription(schemaBean, aiIntentionBean.getIntentions().get(0),
                                            context.getLocale())));
                        } else {
                            thinking(context, IntentionDescriptionUtils.getIntentionDescription(schemaBean,
                                    aiIntentionBean.getIntentions().get(0), context.getLocale()));
                        }
                    }
                }
                // The raw resolved queries are stored under "queryList" after every sub-query bean
                // has been built.
                context.putContextValue("queryList", intentionClassify.getQueryList());
                break;
            }
            case DEPENDENT_QUERY: {
                // Captures the request's locals so that dependent sub-queries can be built later
                // from a resolved query and a quoted-content bean. The true flag labels their
                // additive notes with the "DependentQuery" stage, and the shared disambiguation
                // set keeps growing on each call.
                BiFunction<AIIntentClassifyResponseBean.ResolvedQuery, AIQuotedContentBean, AIIntentionBean> intentionBeanGetFunction = (resolvedQuery, aiQuotedContent) -> {
                    String query = resolvedQuery.getResolvedQuery();
                    QuerySentence simpleSentence = QuerySentence.createSimpleSentence(query, subjectId);
                    simpleSentence.setModelId(subjectModelSchemaBean.getModelId());
                    simpleSentence.setEditable(false);
                    QuerySentence subSentence = queryAssistant.cutIfNeeded(simpleSentence, conversationSession, subjectId, aiFunction);
                    return getAiIntentionBean(context, subSentence, aiQuotedContent, resolvedQuery.getTasks(),
                            subjectModelSchemaBean, copilotLLMConfigBean, currentSubjectBusinessRuleBeanList,
                            globalBusinessRuleBeanList, intentionType, language, fuzzMatchMap,
                            conversationSession, subjectId, aiFunction, quotedContent, currentDisambiguation, true);
                };
                context.putContextValue("intentionBeanGetFunction", intentionBeanGetFunction);
                // 输出依赖查询思考内容 显示的是给AI用的composed query
                thinking(context, getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_Sub_Problem_Decompose") + "\n\n");
                // Only lists the resolved queries with "- " bullets; no intention bean is built at
                // this point.
                for (AIIntentClassifyResponseBean.ResolvedQuery resolvedQuery : intentionClassify.getQueryList()) {
                    thinking(context, "- " + resolvedQuery.getResolvedQuery() + "\n\n");
                }
                context.putContextValue("queryList", intentionClassify.getQueryList());
                break;
            }
            case REJECTION:
                // The subject name supplies the fallback message when the classifier gave none.
                refuse(context, schemaBean.getSubjectName(), intentionClassify.getMessage());
                break;
            default:
                throw new AiIntentAbsentException();
        }
    }

    /**
     * Maps a sentence to an intention bean. It filters disambiguation, asks for a DSL plus
     * completed query, publishes "completeQuery" and "quotedInfo", explains dropped fields for DC
     * subjects, converts the DSL, and adds additive-field notes. It declares no checked exceptions
     * because the dependent-query BiFunction calls it, so IOExceptions are wrapped.
     */
    private AIIntentionBean getAiIntentionBean(TaskContext context, QuerySentence finalSentence,
                                               AIQuotedContentBean aiQuotedContentBean,
                                               List<String> tasks, SubjectModelSchemaBean subjectModelSchemaBean,
                                               CopilotLLMConfigBean copilotLLMConfigBean,
                                               List<BusinessRuleBean> currentSubjectBusinessRuleBeanList,
                                               List<BusinessRuleBean> globalBusinessRuleBeanList,
                                               IntentionType intentionType, Locale language,
                                               Map<String, Boolean> fuzzMatchMap,
                                               ConversationChatSession conversationSession, String subjectId,
                                               AIFunction aiFunction, QuotedContentDTO quotedContent,
                                               Set<DisambiguationBean> currentDisambiguation,
                                               boolean isFromDependentQuery) {
        // Also mutates the shared disambiguation set; see getDisambiguationBeans.
        List<DisambiguationBean> disambiguationBeans = getDisambiguationBeans(finalSentence, aiQuotedContentBean,
                conversationSession, currentDisambiguation);

        // An absent knowledge key yields an empty list here; the list realExecute may compute
        // through schemaLink is not seen.
        List<KnowledgeBean> matchedAndForceKnowledgeBeans = context.<List<KnowledgeBean>>getContextValue("matchedAndForceKnowledgeBeans"
        ).orElse(Collections.emptyList());
        AIDSLResponseBean aidslResponseBean = copilotConnector.logicChainQueryToDSL(finalSentence, aiQuotedContentBean,
                tasks, subjectModelSchemaBean, copilotLLMConfigBean, Collections.emptyList(),
                globalBusinessRuleBeanList, intentionType, language, fuzzMatchMap, disambiguationBeans,
                matchedAndForceKnowledgeBeans);
        // Falls back to the sentence's own query when no completed query is returned. With several
        // sub-queries, each call overwrites this key, and the last one wins.
        context.putContextValue("completeQuery", StringUtils.isEmpty(aidslResponseBean.getCompletedQuery()) ? finalSentence.getQuery() : aidslResponseBean.getCompletedQuery());
        QuerySentence completedSentence = finalSentence;
        // The completed query is cut as a new sentence without a subject id and is used only to
        // build quotedInfo; the DSL conversion below still uses finalSentence.
        if (StringUtils.isNotEmpty(aidslResponseBean.getCompletedQuery())) {
            completedSentence = queryAssistant.cutIfNeeded(QuerySentence.createSimpleSentence(aidslResponseBean.getCompletedQuery()),
                    conversationSession, subjectId, aiFunction);
        }

        // Without quoted content, the info is built from the intent type and completed sentence;
        // otherwise the quoted info is updated. Like "completeQuery", each call replaces the
        // stored value.
        QuotedInfoDTO quotedInfo = quotedContent == null
                ? QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(intentionType, completedSentence)
                : queryAssistant.buildUpdatedQuotedInfo(conversationSession, quotedContent, completedSentence);
        context.putContextValue("quotedInfo", quotedInfo);

        // Always null for non-DC subjects, which skips the dropped-field explanation entirely.
        List<RelatedFieldInfo> relatedFieldInfos = getRelatedFieldInfos(aidslResponseBean, finalSentence,
                subjectModelSchemaBean, ConversationSubjectUtil.isDCSubjectId(finalSentence.getSubjectId()));

        if (relatedFieldInfos != null) {
            // 提示丢弃哪些字段
            List<String> abandonFieldNames = finalSentence.getTokens().stream()
                    .filter(this::isUsefulToken)
                    .filter(t -> relatedFieldInfos.stream()
                            .noneMatch(
                                    f -> StringUtils.equals(f.getFieldName(), t.getTableField()) &&
                                            StringUtils.equals(f.getModelId(), t.getTableId())
                            )
                    )
                    .map(QueryToken::getTableField)
                    .collect(Collectors.toList());
            if (!abandonFieldNames.isEmpty()) {
                try {
                    // Example: tokens region, sales and cost with cost dropped give the template
                    // the DSL fields, "cost", and "region,sales" as the kept fields.
                    List<String> fieldNames = finalSentence.getTokens().stream()
                            .filter(this::isUsefulToken)
                            .map(QueryToken::getTableField)
                            .collect(Collectors.toList());
                    String analysableStr = I18nTemplateUtil.render(
                            getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_Show_Analysable_Field"),
                            String.join(",", aidslResponseBean.getFields()),
                            String.join(",", abandonFieldNames),
                            fieldNames.stream()
                                    .filter(f -> !abandonFieldNames.contains(f))
                                    .collect(Collectors.joining(",")));
                    thinking(context, analysableStr);
                } catch (IOException e) {
                    // IOException is rethrown unchecked because this method declares no checked
                    // exceptions.
                    throw new RuntimeException(e);
                }
            }
        }


        // Conversion uses the original sentence, not the completed one, along with the DSL,
        // related fields and filtered disambiguation.
        AIIntentionBean aiIntentionBean = aiConnector.transferDSL2Intention(finalSentence, conversationSession.getChatSessionId(),
                aiFunction, subjectId, subjectModelSchemaBean.getModelId(),
                aidslResponseBean.getDsl(), intentionType, relatedFieldInfos, language, disambiguationBeans);
        showAdditiveTypeThinking(aiIntentionBean, subjectModelSchemaBean, context, isFromDependentQuery);
        return aiIntentionBean;
    }

    @NotNull
    private static List<DisambiguationBean> getDisambiguationBeans(QuerySentence finalSentence, AIQuotedContentBean aiQuotedContentBean,
                                                                   ConversationChatSession conversationSession, Set<DisambiguationBean> currentDisambiguation) {
        // Adds the session's entries, and the quoted ones when a quote exists, into the caller's
        // set. Because that set is shared across calls, it accumulates over the request.
        currentDisambiguation.addAll(conversationSession.getDisambiguationBeans());
        List<DisambiguationBean> disambiguationBeans;
        if (aiQuotedContentBean.getQuotedSentence() != null) {
            // 引导问不处理消歧后的词与DSL对不上的问题
            if (aiQuotedContentBean.getQuotedDisambiguationBeans() != null) {
                currentDisambiguation.addAll(aiQuotedContentBean.getQuotedDisambiguationBeans());
            }
            // With a quoted sentence, every collected entry is passed on without checking whether
            // its word appears in the sentence.
            disambiguationBeans = new ArrayList<>(currentDisambiguation);
        } else {
            // 问题去掉对不上的字段的匹配项
            Set<String> fieldTexts = finalSentence.getTokens().stream().map(QueryToken::getText)
                    .collect(Collectors.toSet());
            // Without a quote, only entries whose word equals some token text are kept, plus every
            // DATE_RANGE entry. For example, an entry for "profit" is dropped when no token reads
            // "profit".
            disambiguationBeans = currentDisambiguation.stream()
                    .filter(d -> fieldTexts.contains(d.getWord())
                            || d.getWordType() == WordType.DATE_RANGE)
                    .collect(Collectors.toList());
        }
        return disambiguationBeans;
    }

    /**
     * Only dimension, metric, enum, date-range, date-dimension and time-unit tokens count for the
     * dropped-field explanation.
     */
    private boolean isUsefulToken(QueryToken queryToken) {
        WordType type = queryToken.getType();
        return type == WordType.DIMENSION
                || type == WordType.METRIC
                || type == WordType.DIMENSION_ENUM
                || type == WordType.DATE_RANGE
                || type == WordType.DATE_DIMENSION
                || type == WordType.TIMEUNIT;
    }

    /**
     * For each intention, checks the metrics of plain calculations and of filter calculations.
     * Each MetricModel metric is resolved by default table and table field; when the first match
     * is semi-additive or non-additive, a note with its transfer name is emitted. Additive fields,
     * non-MetricModel metrics and unresolved fields produce nothing.
     */
    private void showAdditiveTypeThinking(AIIntentionBean aiIntentionBean, SubjectModelSchemaBean subjectModelSchemaBean,
                                          TaskContext context, boolean isFromDependentQuery) {
        // 输出半可加和不可加的字段
        if (aiIntentionBean != null && aiIntentionBean.getIntentions() != null) {
            for (Intention intention : aiIntentionBean.getIntentions()) {
                List<Calculation> calculationList = new ArrayList<>(intention.getCalculation_list());
                intention.getCalculation_filter_list().forEach(item -> calculationList.add(item.getCalculation()));
                for (Calculation calculation : calculationList) {
                    MetricBase metric = calculation.getMetric();
                    if (metric instanceof MetricModel) {
                        MetricModel metricModel = (MetricModel) metric;
                        List<TableFieldDataBean> fields =
                                subjectModelSchemaBean.findFieldByTableNameAndFieldName(metricModel.getDefault_table(), metricModel.getTable_field());
                        if (CollectionUtils.isNotEmpty(fields)) {
                            TableFieldDataBean tableFieldDataBean = fields.get(0);
                            String transferName = tableFieldDataBean.getFieldData().getField().getTransferName();
                            try {
                                // Notes from dependent queries are labelled "DependentQuery"; all
                                // others use this task's type.
                                String stage = isFromDependentQuery ? "DependentQuery" : this.getType();
                                if (tableFieldDataBean.getFieldSymbols().getAdditiveType() == AdditiveType.SemiAdditive) {
                                    thinking(context, "\n\n" + getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_SemiAdditive_Field", transferName) + "\n\n", stage);
                                } else if (tableFieldDataBean.getFieldSymbols().getAdditiveType() == AdditiveType.NonAdditive) {
                                    thinking(context, "\n\n" + getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_NonAdditive_Field", transferName) + "\n\n", stage);
                                }
                            } catch (IOException e) {
                                // Wrapped unchecked because this method is reached from the
                                // BiFunction path, which cannot throw checked exceptions.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the rejection as a PROCESSING event with a random id. An empty message falls back to a
     * localized text naming the subject.
     */
    private void refuse(TaskContext context, String subjectName, String rejectMessage) throws IOException {
        if (StringUtils.isEmpty(rejectMessage)) {
            rejectMessage = getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_Subject_Miss_Data", subjectName);
        }
        context.getSseEmitter().send(SseEmitter.event()
                .id(UUID.randomUUID().toString())
                .data(buildTaskDataResponse(context.getQueryId(), TaskStatus.PROCESSING,
                        RetrievalResponseDTO.buildStringData(rejectMessage))));
        // 在本任务中发现数据不支持时，中断后续所有任务
        context.interruptAllTasks();
    }

    /**
     * Returns any model of the schema whose id equals finalModelId, or raises
     * QueryModelIdNotFoundException.
     */
    private static SubjectModelSchemaBean getSubjectModelSchemaBean(String finalModelId, SubjectSchemaBean schemaBean) {
        return schemaBean.getModels().stream()
                .filter(m -> StringUtils.equals(finalModelId, m.getModelId()))
                .findAny()
                .orElseThrow(QueryModelIdNotFoundException::new);
    }

    /**
     * Always writes the history-knowledge confirmation note, in its DC or non-DC form. With
     * several models, it returns the original id when there is no disambiguation, or else a
     * non-empty model id from the entries. With one model, it returns that model's id regardless
     * of disambiguation; an empty model list throws QueryModelIdNotFoundException.
     */
    private String thinkingDataObjectAndGetFinalModelId(TaskContext context, SubjectSchemaBean schemaBean,
                                                        List<DisambiguationBean> disambiguationList,
                                                        String originModelId) throws IOException {
        if (ConversationSubjectUtil.isDCSubjectId(schemaBean.getSubjectId())) {
            thinking(context, getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_QUERY_Confirm_By_History_Knowledge_DC") + "\n\n");
        } else {
            thinking(context, getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_QUERY_Confirm_By_History_Knowledge") + "\n\n");
        }
        if (schemaBean.getModels().size() > 1) {
            if (CollectionUtils.isEmpty(disambiguationList)) {
                return originModelId;
            }
            // Entries without a table id were stamped with the current model id in realExecute, so
            // they can supply the id here. If no entry has a non-empty model id, a
            // RuntimeException is thrown.
            String modelId = disambiguationList.stream()
                    .map(DisambiguationBean::getModelId)
                    .filter(StringUtils::isNotEmpty)
                    .findAny()
                    .orElseThrow(() -> new RuntimeException("model not found in disambiguationList"));
            // DC主题不用输出
            String modelName = getModelName(schemaBean, modelId);
            if (!ConversationSubjectUtil.isDCSubjectId(schemaBean.getSubjectId())) {
                Locale userLocale = context.getLocale();
                thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_Data_Object") + modelName);
            }
            return modelId;
        } else {
            if (!ConversationSubjectUtil.isDCSubjectId(schemaBean.getSubjectId())) {
                Locale userLocale = context.getLocale();
                thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_Data_Object") + schemaBean.getSubjectName());
            }
            return schemaBean.getModels().stream()
                    .findFirst()
                    .orElseThrow(QueryModelIdNotFoundException::new)
                    .getModelId();
        }
    }

    @NotNull
    private static String getModelName(SubjectSchemaBean schemaBean, String modelId) {
        SubjectModelSchemaBean subjectModelSchemaBean = schemaBean.getModels().stream()
                .filter(modelSchemaBean -> StringUtils.equals(modelSchemaBean.getModelId(), modelId))
                .findAny()
                .orElseThrow(() -> new RuntimeException("model not found, model id :" + modelId));
        return subjectModelSchemaBean.getTables().stream()
                .map(TableSchemaBean::getTableName)
                .collect(Collectors.joining("-"));
    }

    // 获取相关联的字段信息
    private List<RelatedFieldInfo> getRelatedFieldInfos(AIDSLResponseBean aidslResponseBean, QuerySentence querySentence, SubjectModelSchemaBean subjectModelSchemaBean, boolean isDcSubject) {
        if (!isDcSubject) {
            return null;
        }
        // 字段集是意图理解result字段与补词后字段的集合
        Set<String> fieldTransferNames = querySentence.getTokens().stream().map(QueryToken::getTableField)
                .collect(Collectors.toSet());
        fieldTransferNames.addAll(aidslResponseBean.getFields());
        List<TableFieldInfo> fieldsInDSL = fieldTransferNames.stream()
                .map(f -> subjectModelSchemaBean.findFirstFieldByTransferName(f).orElse(null))
                .filter(Objects::nonNull)
                .map(f -> f.getFieldData().getField())
                .collect(Collectors.toList());
        return fieldRelationService.determineAnalysisScope(fieldsInDSL);
    }

    @Override
    public String getType() {
        // This value also serves as the thinking stage in showAdditiveTypeThinking.
        return "IntentConfirmationAndDispatch";
    }

    /**
     * Builds the rows "| name | rank |" with 1-based ranks between separator lines, so
     * ["Orders-Customers"] gives "| Orders-Customers | 1 |". The localized header text must supply
     * the column header row itself.
     */
    private String getMarkdownRank(List<String> markdownList, Locale locale) {
        StringBuilder md = new StringBuilder();
        md.append(getLocalText(locale, "Fine-Plugin-ChatBI_Data_Object_Rank_Table"));
        md.append("|---------|------|\n");
        for (int i = 0; i < markdownList.size(); i++) {
            md.append("| ").append(markdownList.get(i)).append(" | ").append(i + 1).append(" |\n");
        }
        md.append("|---------|------|\n");
        return md.toString();
    }
}
