/*
 * Resolves field ambiguities in a data-query step. It cuts the user's question into a query
 * sentence, loads active knowledge rules, and extracts ambiguous words with their candidate
 * fields. Each word is then settled from caller-supplied choices, then context pre-choices, then a
 * language-model verdict, or in auto mode from its first candidate; otherwise the result is a
 * question with numbered options. All state moves through the DataQueryContext stored under the
 * shared key "dq_ctx", and the cut result, fuzzy-match map and matched knowledge are cached in
 * both SkillContext shared data and AgentSession preferences so a resume call can reuse them
 * instead of cutting again.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.ai.base.utils.QuerySentenceUtil;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.copilot.SchemaLinkResponse;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.bean.enums.BusinessRuleStatus;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.llm.DoraLLMInvokeResult;
import com.solberix.plugin.dora.agent.core.llm.DoraLLmGateway;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmMessage;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubService;
import com.solberix.plugin.dora.agent.service.skill.dataquery.DataQueryContext;
import com.solberix.plugin.dora.agent.service.skill.dataquery.KnowledgeBeanConverter;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * ResolveQueryTool — 消歧步骤。
 * <p>
 * - buildFieldDisplayName：多表同名字段时用 fieldName.tableName 格式，消除歧义
 * - applyPreChoices / findOption：应用用户传入的字段选择列表
 * - buildQuestionResult：消歧时指明表来源
 * <p>
 * cutIfNeeded 在首次调用时执行，复用 QueryAssistant 完整的切分+消歧流程。
 * 切分完成后：提取消歧项，有歧义则转 LLM 判断。
 * LLM 不确定 → 自动消歧时取第一个候选字段，否则返回问句给用户选字段。
 */
@AutoBind
public class ResolveQueryTool implements Tool {

    /**
     * Looked up once per tool instance from the conversation bean container; supplies both the
     * sentence cut and the per-subject fuzzy-match map.
     */
    private final QueryAssistant queryAssistant =
            ConversationContext.getBean(QueryAssistant.class);
    /**
     * Used only by loadKnowledge, to narrow the loaded rules through schema linking.
     */
    private final CopilotConnector copilotConnector =
            ConversationContext.getBean(CopilotConnector.class);
    /**
     * Source of business rules, fetched one knowledge space at a time in loadKnowledge.
     */
    private final KnowledgeHubService knowledgeHubService =
            ConversationContext.getBean(KnowledgeHubService.class);

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // Name and description are localized for the locale passed in; the two empty maps declare
        // no parameters, while call still reads an optional "fieldChoices" argument from the
        // request.
        return new ToolDefinition("resolveQuery",
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_Resolve_Query_Name"),
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_Resolve_Query_Description"),
                new HashMap<>(), new HashMap<>(),
                ToolAnnotations.builder().build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext ctx) {
        // The data-query context must have been put into shared data by an earlier step; without
        // it the call fails at once and no cache is read or written.
        DataQueryContext dqCtx = (DataQueryContext) ctx.getShared("dq_ctx");
        Locale locale = AgentLocaleUtils.resolveLocale(ctx);
        if (dqCtx == null) {
            return ToolResult.failure(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Context_Not_Initialized"));
        }

        // A null request or null argument map is replaced by an empty map, so the lookup below
        // yields null instead of throwing.
        Map<String, Object> args = request != null && request.getArguments() != null
                ? request.getArguments() : Collections.emptyMap();
        // Each element is expected to be a map with String values under "word" and
        // "selectedField", the two keys applyPreChoices reads.
        List<Map<String, Object>> fieldChoices = (List<Map<String, Object>>) args.get("fieldChoices");

        try {
            ConversationChatSession session = dqCtx.getConversationSession();
            String subjectId = dqCtx.getSelectedSubjectId();
            // The context's own locale wins over the one resolved from the skill context, and the
            // reassignment makes the catch block at the end report failures in that same locale.
            Locale currentLocale = dqCtx.getLocale() != null ? dqCtx.getLocale() : locale;
            locale = currentLocale;

            // 判断是否为消歧 resume：
            // - fieldChoices 非空（工具参数传入了用户选择）
            // - 或 DataQueryContext.preResolvedChoices 非空
            boolean isDisambiguationResume = (fieldChoices != null && !fieldChoices.isEmpty())
                    || (dqCtx.getPreResolvedChoices() != null && !dqCtx.getPreResolvedChoices().isEmpty());

            // These three values come from one of three sources below: shared cache, session
            // preferences, or a fresh cut.
            QuerySentence resolvedQuery;
            Map<String, Boolean> fuzzMatchMap;
            List<KnowledgeBean> matchedKnowledge;

            // Shared data is tried first. If the call looks like a resume but neither cache holds
            // a resolved query, control falls to the fresh-cut branch, and the supplied choices
            // are then matched against freshly extracted options.
            if (isDisambiguationResume && ctx.getShared("dq_resolved_query") != null) {
                // 消歧 resume：从 SkillContext shared 恢复
                resolvedQuery = (QuerySentence) ctx.getShared("dq_resolved_query");
                fuzzMatchMap = (Map<String, Boolean>) ctx.getShared("dq_fuzz_match_map");
                matchedKnowledge = (List<KnowledgeBean>) ctx.getShared("dq_matched_knowledge");
                FineLoggerFactory.getLogger().info("[ResolveQueryTool] Disambiguation resume, restored cached resolvedQuery and knowledge");
            } else if (isDisambiguationResume && getSessionPreference(ctx, "dq_resolved_query") != null) {
                // 消歧 resume：SkillContext shared 中无缓存时，从 AgentSession.preferences 恢复
                resolvedQuery = (QuerySentence) getSessionPreference(ctx, "dq_resolved_query");
                // Preferences belong to the agent session, so this path still finds the cached
                // values when the SkillContext no longer holds them; the fuzz map or knowledge may
                // be absent here because putSessionPreference never stores null values.
                fuzzMatchMap = (Map<String, Boolean>) getSessionPreference(ctx, "dq_fuzz_match_map");
                matchedKnowledge = (List<KnowledgeBean>) getSessionPreference(ctx, "dq_matched_knowledge");
                FineLoggerFactory.getLogger().info("[ResolveQueryTool] Disambiguation resume, restored from AgentSession.preferences");
            } else {
                // 非 resume：正常执行 cutIfNeeded + loadKnowledge
                QuerySentence sentence = QuerySentence.createSimpleSentence(dqCtx.getUserQuery(), subjectId);
                // Carrying the already selected model id keeps the cut on the same model the
                // earlier steps chose.
                if (dqCtx.getSelectedModelId() != null) {
                    sentence.setModelId(dqCtx.getSelectedModelId());
                }
                // The returned sentence may carry its own model id, which is copied back into the
                // context after the branches.
                resolvedQuery = queryAssistant.cutIfNeeded(
                        sentence, session, subjectId, AIFunction.CONVERSATION);

                FineLoggerFactory.getLogger().info("[ResolveQueryTool] Executed cutIfNeeded for query: {}", dqCtx.getUserQuery());

                // 获取模糊匹配映射表
                fuzzMatchMap = queryAssistant.getFuzzMatchMap(subjectId);

                // 加载知识库并执行 SchemaLink 匹配
                matchedKnowledge = loadKnowledge(subjectId, session, resolvedQuery, locale, fuzzMatchMap, dqCtx, ctx);

                // 缓存到 SkillContext shared（供 resume 时恢复）
                ctx.putShared("dq_resolved_query", resolvedQuery);
                // Stored under the same keys the first resume branch reads back.
                ctx.putShared("dq_fuzz_match_map", fuzzMatchMap);
                ctx.putShared("dq_matched_knowledge", matchedKnowledge);

                // 同时缓存到 AgentSession.preferences
                putSessionPreference(ctx, "dq_resolved_query", resolvedQuery);
                // A null fuzz map or knowledge list is skipped by putSessionPreference, so an
                // older value under that key is left in place.
                putSessionPreference(ctx, "dq_fuzz_match_map", fuzzMatchMap);
                putSessionPreference(ctx, "dq_matched_knowledge", matchedKnowledge);
            }
            // Runs after loadKnowledge, so knowledge loading on a fresh cut used the model id from
            // before this update; later steps see the model of the resolved sentence.
            if (resolvedQuery.getModelId() != null) {
                dqCtx.setSelectedModelId(resolvedQuery.getModelId());
            }

            // 保存到上下文（无论是否 resume 都需要重新设置 dqCtx 字段）
            dqCtx.setFuzzMatchMap(fuzzMatchMap);

            // The session's existing disambiguation beans are handed to the extractor when a
            // conversation session exists, and null otherwise.
            SubjectSchemaBean schema = dqCtx.getSelectedSchema();
            List<DisambiguationBean> disambiguationList = QuerySentenceUtil.extractDisambiguationList(
                    resolvedQuery, schema, locale, session != null ? session.getDisambiguationBeans() : null);

            // No ambiguity: the context gets an empty, non-null disambiguation list, so later
            // steps can iterate it without a null check.
            if (CollectionUtils.isEmpty(disambiguationList)) {
                dqCtx.setResolvedQuery(resolvedQuery);
                dqCtx.setMatchedKnowledge(matchedKnowledge);
                dqCtx.setDisambiguation(new ArrayList<>());
                return ToolResult.successText(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Resolve_Query_No_Ambiguity"));
            }

            // 按歧义词分组
            Map<String, List<DisambiguationBean>> optionsByWord = groupByWord(disambiguationList);
            // groupByWord drops beans whose word is null or empty, so a non-empty list can still
            // produce an empty map; that case is treated exactly like no ambiguity.
            if (optionsByWord.isEmpty()) {
                dqCtx.setResolvedQuery(resolvedQuery);
                dqCtx.setMatchedKnowledge(matchedKnowledge);
                dqCtx.setDisambiguation(new ArrayList<>());
                return ToolResult.successText(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Resolve_Query_No_Ambiguity"));
            }

            // 应用工具调用参数传入的用户选择
            List<DisambiguationBean> preResolvedAll = new ArrayList<>();
            // Tool-argument choices run first. A word they settle is removed before the context
            // pre-choices run, so a pre-choice for that same word finds no options and is skipped.
            if (fieldChoices != null && !fieldChoices.isEmpty()) {
                // Example: with {"sales": [amount in orders, amount in refunds]} and the choice
                // {word:"sales", selectedField:"amount.orders"}, findOption matches the display
                // name "amount.orders" and "sales" is removed from the open words.
                List<DisambiguationBean> preResolved = applyPreChoices(optionsByWord, fieldChoices, schema);
                if (!preResolved.isEmpty()) {
                    preResolvedAll.addAll(preResolved);
                    optionsByWord = removeResolved(optionsByWord, preResolved);
                }
                // When every word is settled by the user, the context's disambiguation is exactly
                // the chosen beans and the language model is never called.
                if (optionsByWord.isEmpty()) {
                    dqCtx.setResolvedQuery(resolvedQuery);
                    dqCtx.setMatchedKnowledge(matchedKnowledge);
                    dqCtx.setDisambiguation(preResolvedAll);
                    return ToolResult.successText(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Completed_By_User"));
                }
            }

            // 应用上下文中的预选择
            if (dqCtx.getPreResolvedChoices() != null && !dqCtx.getPreResolvedChoices().isEmpty()) {
                // Same matching as above, applied only to words the tool-argument choices left
                // open; what it settles is appended after the earlier choices.
                List<DisambiguationBean> preResolved = applyPreChoices(optionsByWord, dqCtx.getPreResolvedChoices(), schema);
                if (!preResolved.isEmpty()) {
                    preResolvedAll.addAll(preResolved);
                    optionsByWord = removeResolved(optionsByWord, preResolved);
                }
                if (optionsByWord.isEmpty()) {
                    dqCtx.setResolvedQuery(resolvedQuery);
                    dqCtx.setMatchedKnowledge(matchedKnowledge);
                    dqCtx.setDisambiguation(preResolvedAll);
                    return ToolResult.successText(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Completed_By_User"));
                }
            }

            // 转 LLM 判断
            FineLoggerFactory.getLogger().info("[ResolveQueryTool] {} disambiguation items, invoking LLM", optionsByWord.size());
            // The full extracted list is passed along as well, because the question path stores
            // all extracted beans on the context, not just the open ones.
            return resolveByLLM(dqCtx, ctx, resolvedQuery, disambiguationList, matchedKnowledge, optionsByWord, preResolvedAll);

        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("ResolveQuery failed", e);
            return ToolResult.failure(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Resolve_Query_Failed_With_Message", e.getMessage()));
        }
    }

    /**
     * 重新执行 cutIfNeeded。
     * 不缓存 shared 数据（避免覆盖原始缓存），仅更新 dqCtx 中的 resolvedQuery。
     *
     * @param ctx SkillContext
     */
    public void reCut(SkillContext ctx) {
        // Without a shared data-query context this returns silently; it never touches the fuzz
        // map, knowledge or disambiguation fields.
        DataQueryContext dqCtx = (DataQueryContext) ctx.getShared("dq_ctx");
        if (dqCtx == null) {
            return;
        }

        try {
            ConversationChatSession session = dqCtx.getConversationSession();
            String subjectId = dqCtx.getSelectedSubjectId();
            QuerySentence sentence = QuerySentence.createSimpleSentence(dqCtx.getUserQuery(), subjectId);
            if (dqCtx.getSelectedModelId() != null) {
                sentence.setModelId(dqCtx.getSelectedModelId());
            }

            // Any exception from the cut is logged and swallowed, so on failure the context keeps
            // whatever resolved query it already had.
            QuerySentence resolvedQuery = queryAssistant.cutIfNeeded(
                    sentence, session, subjectId, AIFunction.CONVERSATION);

            // 仅更新 dqCtx（不覆盖 shared，避免污染原始缓存）
            dqCtx.setResolvedQuery(resolvedQuery);

            FineLoggerFactory.getLogger().info("[ResolveQueryTool] reCut completed for retry query: {}", dqCtx.getUserQuery());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[ResolveQueryTool] reCut failed", e);
        }
    }

    // ---- LLM 智能判断 ----

    private ToolResult resolveByLLM(DataQueryContext dqCtx, SkillContext ctx,
                                      QuerySentence resolvedQuery,
                                      List<DisambiguationBean> disambiguationList,
                                      List<KnowledgeBean> matchedKnowledge,
                                      Map<String, List<DisambiguationBean>> optionsByWord,
                                      List<DisambiguationBean> preResolved) {
        // Gateway, model config and user authority all come from the agent session; an exception
        // here is not caught locally and reaches the catch in call.
        AgentSession session = ctx.getAgentContext().getSession();
        DoraLLmGateway llm = session.getLlmGateway();
        LLMClientConfig config = session.getLlmConfig();

        List<DoraLlmMessage> messages = new ArrayList<>();
        // The system prompt fixes the JSON reply shape; the user prompt lists only the words still
        // open in optionsByWord.
        messages.add(DoraLlmMessage.builder().role("system").content(buildSystemPrompt()).build());
        messages.add(DoraLlmMessage.builder().role("user")
                .content(buildDisambiguationPrompt(dqCtx, optionsByWord, matchedKnowledge)).build());

        try {
            DoraLLMInvokeResult result = llm.chat(messages, config, session.getUserAuthority());
            String content = result.getContent();
            FineLoggerFactory.getLogger().info("[ResolveQueryTool] LLM response: {}", content);

            // Unparseable output falls back: auto mode picks first candidates for every open word,
            // otherwise the user is asked about all of them.
            JSONObject parsed = LlmParseUtil.parseJson(content);
            if (parsed == null) {
                if (dqCtx.isAutoDisambiguate()) {
                    return autoResolveAll(dqCtx, optionsByWord, resolvedQuery, matchedKnowledge, preResolved);
                }
                return buildQuestionResult(dqCtx, optionsByWord, resolvedQuery, disambiguationList, matchedKnowledge);
            }

            // A reply without a "resolutions" array, or with an empty one, takes the same fallback
            // as unparseable output.
            JSONArray resolutions = parsed.getJSONArray("resolutions");
            if (resolutions == null || resolutions.isEmpty()) {
                if (dqCtx.isAutoDisambiguate()) {
                    return autoResolveAll(dqCtx, optionsByWord, resolvedQuery, matchedKnowledge, preResolved);
                }
                return buildQuestionResult(dqCtx, optionsByWord, resolvedQuery, disambiguationList, matchedKnowledge);
            }

            // 先收集预处理的 preResolved，再根据 LLM 结果合并，最后区分可解决/不可解决
            List<DisambiguationBean> mergedResolved = new ArrayList<>();
            // Merged results start with the user's earlier choices so they survive whatever the
            // model decides.
            if (CollectionUtils.isNotEmpty(preResolved)) {
                mergedResolved.addAll(preResolved);
            }
            // Insertion-ordered maps keep words in extraction order, which is the order the
            // question and the reasons are later presented in.
            Map<String, List<DisambiguationBean>> needUser = new LinkedHashMap<>();
            Map<String, String> disambiguationReasons = new LinkedHashMap<>();

            for (Map.Entry<String, List<DisambiguationBean>> entry : optionsByWord.entrySet()) {
                String word = entry.getKey();
                List<DisambiguationBean> options = entry.getValue();
                // Example: for word "sales" with options amount.orders and amount.refunds, a reply
                // "amount.refunds" matches exactly, while "refunds amount" fails both lookups (the
                // bare name is a duplicate, and neither string contains the other) and the word
                // goes to needUser.
                JSONObject res = findResolution(resolutions, word);
                // An absent "resolvable" key reads as false, so such entries also fall through to
                // needUser.
                if (res != null && res.getBooleanValue("resolvable")) {
                    String selectedFieldName = res.getString("selectedFieldName");
                    DisambiguationBean matched = findOption(options, selectedFieldName, dqCtx.getSelectedSchema());
                    if (matched == null) {
                        matched = fuzzyFindOption(options, selectedFieldName, dqCtx.getSelectedSchema());
                    }
                    if (matched != null) {
                        // The ignored flag is cleared on the chosen bean before it joins the
                        // merged results, the same as for user choices.
                        matched.setIgnored(false);
                        mergedResolved.add(matched);
                        String reason = res.getString("reason");
                        if (StringUtils.isNotEmpty(reason)) {
                            disambiguationReasons.put(word, reason);
                        }
                        continue;
                    }
                }
                needUser.put(word, options);
            }

            // Reasons are kept only for words the model settled, and are stored even when some
            // words remain open.
            dqCtx.setDisambiguationReasons(disambiguationReasons);
            dqCtx.setResolvedQuery(resolvedQuery);
            dqCtx.setMatchedKnowledge(matchedKnowledge);

            if (needUser.isEmpty()) {
                // 全部解决，使用合并后的结果
                dqCtx.setDisambiguation(mergedResolved);
                // Unlike autoResolveAll and buildQuestionResult, which fall back to Locale.CHINA,
                // this path falls back to the locale resolved from the skill context.
                Locale locale = dqCtx.getLocale() != null ? dqCtx.getLocale() : AgentLocaleUtils.resolveLocale(ctx);
                return ToolResult.successText(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Completed_By_Llm"));
            }

            // 部分未解决
            if (dqCtx.isAutoDisambiguate()) {
                // 自动消歧：未解决的项自动取第一个候选字段
                return autoResolveAll(dqCtx, needUser, resolvedQuery, matchedKnowledge, mergedResolved);
            }

            // 非自动消歧：返回问句给用户
            dqCtx.setDisambiguation(disambiguationList);
            // The context receives the whole extracted list rather than mergedResolved, while the
            // question itself lists only the words in needUser.
            return buildQuestionResult(dqCtx, needUser, resolvedQuery, disambiguationList, matchedKnowledge);

        } catch (Exception e) {
            // Any exception from the chat call, parsing or option matching lands here and takes
            // the same fallback over all open words, with only the original pre-choices kept.
            FineLoggerFactory.getLogger().info("[ResolveQueryTool] LLM disambiguation failed, asking user");
            if (dqCtx.isAutoDisambiguate()) {
                return autoResolveAll(dqCtx, optionsByWord, resolvedQuery, matchedKnowledge, preResolved);
            }
            return buildQuestionResult(dqCtx, optionsByWord, resolvedQuery, disambiguationList, matchedKnowledge);
        }
    }

    // ---- 自动消歧（非交互式，LLM 无解时自动取第一个候选字段）----

    private ToolResult autoResolveAll(DataQueryContext dqCtx,
                                       Map<String, List<DisambiguationBean>> optionsByWord,
                                       QuerySentence resolvedQuery,
                                       List<KnowledgeBean> matchedKnowledge,
                                       List<DisambiguationBean> preResolved) {
        // Earlier choices come first, then index 0 of each remaining word's options; a word with
        // an empty option list adds nothing. Example: {"region": [city, province]} plus earlier
        // [amount.orders] yields [amount.orders, city].
        List<DisambiguationBean> resolved = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(preResolved)) {
            resolved.addAll(preResolved);
        }
        for (Map.Entry<String, List<DisambiguationBean>> entry : optionsByWord.entrySet()) {
            List<DisambiguationBean> options = entry.getValue();
            if (!options.isEmpty()) {
                DisambiguationBean first = options.get(0);
                first.setIgnored(false);
                resolved.add(first);
                FineLoggerFactory.getLogger().info("[ResolveQueryTool] Auto-disambiguate: word={}, selected={}",
                        entry.getKey(), first.getFieldName());
            }
        }

        dqCtx.setResolvedQuery(resolvedQuery);
        dqCtx.setMatchedKnowledge(matchedKnowledge);
        dqCtx.setDisambiguation(resolved);

        // The success text reuses the language-model completion key even when the picks were
        // automatic.
        Locale locale = dqCtx.getLocale() != null ? dqCtx.getLocale() : Locale.CHINA;
        return ToolResult.successText(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Completed_By_Llm"));
    }

    // ---- 构建问句给用户 ----

    private ToolResult buildQuestionResult(DataQueryContext dqCtx,
                                            Map<String, List<DisambiguationBean>> optionsByWord,
                                            QuerySentence resolvedQuery,
                                            List<DisambiguationBean> allDisambiguation,
                                            List<KnowledgeBean> matchedKnowledge) {
        // The resolved query, knowledge and full disambiguation list are stored before any text is
        // built, so the context is current even though the step stops here.
        Locale locale = dqCtx.getLocale() != null ? dqCtx.getLocale() : Locale.CHINA;

        dqCtx.setResolvedQuery(resolvedQuery);
        dqCtx.setMatchedKnowledge(matchedKnowledge);
        dqCtx.setDisambiguation(allDisambiguation);

        SubjectSchemaBean schema = dqCtx.getSelectedSchema();
        StringBuilder sb = new StringBuilder();
        // The readable part lists each open word followed by its options numbered from 1, indented
        // two spaces.
        sb.append(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Question_Prefix")).append("\n\n");

        for (Map.Entry<String, List<DisambiguationBean>> entry : optionsByWord.entrySet()) {
            String word = entry.getKey();
            List<DisambiguationBean> options = entry.getValue();
            sb.append(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Question_Word", word)).append("\n");
            for (int i = 0; i < options.size(); i++) {
                DisambiguationBean opt = options.get(i);
                // Example line: "  1. amount.orders" when two options share the field name
                // "amount".
                sb.append("  ").append(i + 1).append(". ").append(buildFieldDisplayName(schema, options, opt));
                sb.append("\n");
            }
            sb.append("\n");
        }

        sb.append(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Question_Guide")).append("\n\n");
        // ===== 核心：告诉 LLM 用户原始参数的完整信息 =====
        sb.append(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Question_Parameter_Hint",
                dqCtx.getUserQuery())).append("\n");
        // The mapping section prints one line per word such as "sales": {"1":"amount.orders",
        // "2":"amount.refunds"}, so a numbered reply can be turned back into a display name that
        // findOption accepts as selectedField.
        sb.append(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Question_Mapping_Title")).append("\n");
        for (Map.Entry<String, List<DisambiguationBean>> entry : optionsByWord.entrySet()) {
            sb.append("  \"").append(entry.getKey()).append("\": {");
            List<DisambiguationBean> options = entry.getValue();
            for (int i = 0; i < options.size(); i++) {
                // A separator goes before every entry except the first, giving a comma-separated
                // list inside the braces.
                if (i > 0) sb.append(", ");
                sb.append("\"").append(i + 1).append("\":\"")
                  .append(buildFieldDisplayName(schema, options, options.get(i)))
                  .append("\"");
            }
            sb.append("}\n");
        }
        sb.append(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Question_Fill_Steps")).append("\n");
        sb.append(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Question_Format"));

        // Structured content repeats the options as data, tagged with questionType DISAMBIGUATION;
        // each option carries its raw field name, display name and table id.
        Map<String, Object> meta = new HashMap<>();
        meta.put("questionType", "DISAMBIGUATION");
        List<Map<String, Object>> fieldOptions = new ArrayList<>();
        for (Map.Entry<String, List<DisambiguationBean>> entry : optionsByWord.entrySet()) {
            Map<String, Object> fieldOpt = new HashMap<>();
            fieldOpt.put("word", entry.getKey());
            List<Map<String, String>> opts = new ArrayList<>();
            for (DisambiguationBean opt : entry.getValue()) {
                Map<String, String> optionMap = new HashMap<>();
                optionMap.put("fieldName", opt.getFieldName());
                optionMap.put("displayName", buildFieldDisplayName(schema, entry.getValue(), opt));
                // A missing table id is written as an empty string so every option map has the
                // same three keys.
                optionMap.put("tableId", opt.getTableId() != null ? opt.getTableId() : "");
                opts.add(optionMap);
            }
            fieldOpt.put("options", opts);
            fieldOptions.add(fieldOpt);
        }
        meta.put("fields", fieldOptions);

        // The question is returned as a non-error result; the text goes in the content and the
        // option data in the structured content.
        return ToolResult.builder()
                .content(Collections.singletonList(ToolContent.text(sb.toString())))
                .structuredContent(meta)
                .error(false)
                .build();
    }

    // ---- 辅助方法 ----

    private List<DisambiguationBean> applyPreChoices(Map<String, List<DisambiguationBean>> optionsByWord,
                                                      List<Map<String, Object>> choices, SubjectSchemaBean schema) {
        // Choices missing "word" or "selectedField", naming a word that is not open, or matching
        // no option are skipped silently; exact matching is tried before fuzzy matching. A
        // non-String value under either key throws ClassCastException, which the catch in call
        // reports as a failure.
        List<DisambiguationBean> resolved = new ArrayList<>();
        for (Map<String, Object> choice : choices) {
            String word = (String) choice.get("word");
            String selectedField = (String) choice.get("selectedField");
            if (word == null || selectedField == null) {
                continue;
            }
            List<DisambiguationBean> options = optionsByWord.get(word);
            if (options == null) {
                continue;
            }
            DisambiguationBean matched = findOption(options, selectedField, schema);
            if (matched == null) {
                matched = fuzzyFindOption(options, selectedField, schema);
            }
            if (matched != null) {
                matched.setIgnored(false);
                resolved.add(matched);
            }
        }
        return resolved;
    }

    private Map<String, List<DisambiguationBean>> groupByWord(List<DisambiguationBean> list) {
        // Insertion order follows first appearance, e.g. beans for "sales", "region", "sales"
        // produce {"sales": [two beans], "region": [one bean]}.
        Map<String, List<DisambiguationBean>> map = new LinkedHashMap<>();
        for (DisambiguationBean bean : list) {
            String word = bean.getWord();
            if (word == null || word.isEmpty()) {
                continue;
            }
            map.computeIfAbsent(word, k -> new ArrayList<>()).add(bean);
        }
        return map;
    }

    private Map<String, List<DisambiguationBean>> removeResolved(Map<String, List<DisambiguationBean>> optionsByWord,
                                                                  List<DisambiguationBean> resolved) {
        // Works on a copy so the caller's map is not changed; one chosen bean removes its whole
        // word, whatever other options that word had.
        Map<String, List<DisambiguationBean>> remaining = new LinkedHashMap<>(optionsByWord);
        for (DisambiguationBean bean : resolved) {
            remaining.remove(bean.getWord());
        }
        return remaining;
    }

    private DisambiguationBean findOption(List<DisambiguationBean> options, String fieldName, SubjectSchemaBean schema) {
        // Input is trimmed and blank becomes null. Comparison is exact and case-sensitive against
        // both the raw field name and the display name; with duplicate names a bare "amount"
        // returns the first such option in list order.
        String normalizedFieldName = StringUtils.trimToNull(fieldName);
        if (normalizedFieldName == null || options == null) {
            return null;
        }

        for (DisambiguationBean opt : options) {
            if (StringUtils.equals(normalizedFieldName, opt.getFieldName())
                    || StringUtils.equals(normalizedFieldName, buildFieldDisplayName(schema, options, opt))) {
                return opt;
            }
        }
        return null;
    }

    private DisambiguationBean fuzzyFindOption(List<DisambiguationBean> options, String fieldName, SubjectSchemaBean schema) {
        // Returns the first option in list order that matches. Example: input "orders" is
        // contained in the display name "amount.orders" and selects that option, and with a unique
        // field "order amount" the input "amount" matches because the field name contains it.
        String normalizedFieldName = StringUtils.trimToNull(fieldName);
        if (normalizedFieldName == null || options == null) {
            return null;
        }

        for (DisambiguationBean opt : options) {
            String displayName = buildFieldDisplayName(schema, options, opt);
            // The bare field-name test is skipped for duplicate names such as "amount" in tables
            // orders and refunds, since it cannot tell the tables apart; only the display name is
            // tested for those. Matching is case-sensitive substring matching in either direction.
            if (opt.getFieldName() != null && !hasDuplicateFieldName(options, opt.getFieldName())
                    && (opt.getFieldName().contains(normalizedFieldName)
                    || normalizedFieldName.contains(opt.getFieldName()))) {
                return opt;
            }
            if (displayName != null && (displayName.contains(normalizedFieldName) || normalizedFieldName.contains(displayName))) {
                return opt;
            }
        }
        return null;
    }

    private String buildFieldDisplayName(SubjectSchemaBean schema, List<DisambiguationBean> options, DisambiguationBean option) {
        // A blank field name yields null. A unique name is returned as is, and a name repeated in
        // the option list becomes name plus "." plus the table's display name, e.g.
        // "amount.orders" and "amount.refunds".
        if (option == null || StringUtils.isBlank(option.getFieldName())) {
            return null;
        }
        if (!hasDuplicateFieldName(options, option.getFieldName())) {
            return option.getFieldName();
        }

        // findTableDisplayName falls back to the table id, so the bare name is used only when the
        // schema is null or the option has no table id.
        String tableName = findTableDisplayName(schema, option.getTableId());
        if (StringUtils.isBlank(tableName)) {
            return option.getFieldName();
        }
        return option.getFieldName() + "." + tableName;
    }

    private boolean hasDuplicateFieldName(List<DisambiguationBean> options, String fieldName) {
        if (options == null || StringUtils.isBlank(fieldName)) {
            return false;
        }

        // Counts exact, case-sensitive matches and stops at the second one.
        int count = 0;
        for (DisambiguationBean option : options) {
            if (StringUtils.equals(fieldName, option.getFieldName())) {
                count++;
                if (count > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private String findTableDisplayName(SubjectSchemaBean schema, String tableId) {
        if (schema == null || StringUtils.isBlank(tableId)) {
            return null;
        }
        // Uses the table name when the schema knows the id and the name is not blank; otherwise
        // the raw table id stands in as the suffix.
        return schema.findTableByTableId(tableId)
                .map(TableSchemaBean::getTableName)
                .filter(StringUtils::isNotBlank)
                .orElse(tableId);
    }

    private JSONObject findResolution(JSONArray resolutions, String word) {
        // The first entry whose "word" equals the key wins when the model repeats a word; entries
        // without a word never match.
        for (int i = 0; i < resolutions.size(); i++) {
            JSONObject res = resolutions.getJSONObject(i);
            if (word.equals(res.getString("word"))) {
                return res;
            }
        }
        return null;
    }

    /**
     * 加载知识库：从 KnowledgeHubService 获取业务规则 → 转换为 KnowledgeBean。
     * 1. 从多个知识库空间加载所有 ACTIVE 规则
     * 2. 若 modelSchema 可用 → 执行 SchemaLink 智能匹配（表字段 + 知识库精简）
     * 3. 若 modelSchema 不可用、SchemaLink 无结果或失败 → fallback 返回所有知识库条目
     */
    private List<KnowledgeBean> loadKnowledge(String subjectId, ConversationChatSession session,
                                               QuerySentence resolvedQuery, Locale locale,
                                               Map<String, Boolean> fuzzMatchMap, DataQueryContext dqCtx, SkillContext ctx) {
        // With no knowledge spaces configured this returns an empty list before setKnowledge, so
        // the context's full knowledge list is left as it was.
        List<String> knowledgeSpaceIds = dqCtx.getKnowledgeSpaceIds();
        if (CollectionUtils.isEmpty(knowledgeSpaceIds)) {
            return Collections.emptyList();
        }
        List<KnowledgeBean> allKnowledge = new ArrayList<>();

        // A failure in one space is logged and skipped, so rules from the other spaces still load.
        for (String spaceId : knowledgeSpaceIds) {
            try {
                allKnowledge.addAll(knowledgeHubService.getRules(spaceId).stream()
                        .filter(rule -> rule.getStatus() == BusinessRuleStatus.ACTIVE)
                        .map(KnowledgeBeanConverter::toKnowledgeBean)
                        .collect(Collectors.toList()));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[ResolveQueryTool] Failed to load KB rules, spaceId={}", spaceId, e);
            }
        }
        FineLoggerFactory.getLogger().info("[ResolveQueryTool] Loaded {} knowledge rules from {} spaces",
                allKnowledge.size(), knowledgeSpaceIds.size());
        // The full active rule set is stored on the context, independent of any narrowing that
        // follows.
        dqCtx.setKnowledge(allKnowledge);

        if (CollectionUtils.isEmpty(allKnowledge)) {
            return Collections.emptyList();
        }

        SubjectSchemaBean schemaBean = dqCtx.getSelectedSchema();
        // findModelSchema falls back to the first model when no model id matches, so a schema with
        // any model always goes through schema linking.
        SubjectModelSchemaBean modelSchema = findModelSchema(schemaBean, dqCtx.getSelectedModelId());
        if (modelSchema == null) {
            // 无法做 SchemaLink 精简，返回全部知识库
            FineLoggerFactory.getLogger().info("[ResolveQueryTool] No modelSchema available, returning all {} knowledge", allKnowledge.size());
            return allKnowledge;
        }

        try {
            // Sends the resolved sentence, the model schema, all loaded rules and the fuzz map
            // along with the session's model config converted for the connector; the response
            // lists ids of matching rules.
            SchemaLinkResponse response = copilotConnector.schemaLinkByKnowledge(
                    resolvedQuery, null, modelSchema, Collections.emptyList(),
                    ctx.getAgentContext().getSession().getLlmConfig().toCopilotLLMConfigBean(),
                    allKnowledge, locale, fuzzMatchMap);
            if (response == null || CollectionUtils.isEmpty(response.getKnowledges())) {
                FineLoggerFactory.getLogger().info("[ResolveQueryTool] SchemaLink returned no matches, returning all knowledge");
                return allKnowledge;
            }
            // The kept rules follow allKnowledge order, and returned ids with no matching rule are
            // ignored, so the result can be empty if none of the ids match.
            Set<String> matchedIds = new HashSet<>(response.getKnowledges());
            List<KnowledgeBean> matched = allKnowledge.stream()
                    .filter(k -> matchedIds.contains(k.getId()))
                    .collect(Collectors.toList());
            FineLoggerFactory.getLogger().info("[ResolveQueryTool] SchemaLink matched {}/{} knowledge rules",
                    matched.size(), allKnowledge.size());
            return matched;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[ResolveQueryTool] SchemaLink failed, returning all knowledge", e);
            return allKnowledge;
        }
    }

    private SubjectModelSchemaBean findModelSchema(SubjectSchemaBean schemaBean, String modelId) {
        // StringUtils.equals treats two nulls as equal, so a null model id matches a model whose
        // id is also null; otherwise it falls back to the first model.
        if (schemaBean == null || CollectionUtils.isEmpty(schemaBean.getModels())) {
            return null;
        }
        return schemaBean.getModels().stream()
                .filter(m -> StringUtils.equals(m.getModelId(), modelId))
                .findFirst()
                .orElse(schemaBean.getModels().get(0));
    }

    private String buildSystemPrompt() {
        // The reply keys named here ("resolutions", "word", "resolvable", "selectedFieldName",
        // "reason") are exactly the keys resolveByLLM reads, so changing one side requires
        // changing the other.
        return "你是一个数据分析助手，负责判断查询中的字段歧义是否可以从上下文推断。\n\n"
                + "## 返回格式（严格返回 JSON）\n"
                + "```json\n"
                + "{\n"
                + "  \"resolutions\": [\n"
                + "    {\n"
                + "      \"word\": \"歧义词\",\n"
                + "      \"resolvable\": true/false,\n"
                + "      \"selectedFieldName\": \"候选字段展示名（仅 resolvable=true）\",\n"
                + "      \"reason\": \"判定理由\"\n"
                + "    }\n"
                + "  ]\n"
                + "}\n"
                + "```\n\n"
                + "## 核心原则：默认 resolvable=false\n"
                + "除非满足以下条件，否则一律 resolvable=false：\n"
                + "1. 用户明确使用了候选字段的完整名称\n"
                + "2. 语法结构给出明确线索（\"各\"\"每\"\"不同\"等分组词）\n"
                + "3. 聚合函数给出明确线索（\"个数\"\"数量\"等计数词）\n"
                + "4. 业务知识或词汇表明确映射\n\n"
                + "## 必须 resolvable=false 的场景\n"
                + "- **多字段同值歧义**：用户输入的值在多个候选字段中都存在"
                + "（如「上海市」既是「城市」字段的值，也是「省份」字段的值），无法判断用户想按哪个维度查询\n"
                + "宁可多问用户，也不要猜错字段。";
    }

    private String buildDisambiguationPrompt(DataQueryContext dqCtx,
                                              Map<String, List<DisambiguationBean>> optionsByWord,
                                              List<KnowledgeBean> matchedKnowledge) {
        // The prompt has three parts: the query and the numbered open words with display-name
        // options, then every table of every model with its field names, then the query text of
        // each matched knowledge rule.
        StringBuilder sb = new StringBuilder();
        SubjectSchemaBean schema = dqCtx.getSelectedSchema();
        sb.append("用户查询: ").append(dqCtx.getUserQuery()).append("\n\n");
        sb.append("检测到以下字段存在歧义:\n");
        int idx = 1;
        for (Map.Entry<String, List<DisambiguationBean>> entry : optionsByWord.entrySet()) {
            sb.append(idx++).append(". \"").append(entry.getKey()).append("\" 可选:\n");
            for (DisambiguationBean opt : entry.getValue()) {
                sb.append("   - ").append(buildFieldDisplayName(schema, entry.getValue(), opt));
                sb.append("\n");
            }
        }

        // Tables of all models in the schema are listed, not only the selected model; a model
        // without tables is skipped.
        if (dqCtx.getSelectedSchema() != null && dqCtx.getSelectedSchema().getModels() != null) {
            sb.append("\n【数据源字段】\n");
            for (SubjectModelSchemaBean model : dqCtx.getSelectedSchema().getModels()) {
                if (model.getTables() == null) continue;
                for (TableSchemaBean table : model.getTables()) {
                    sb.append("表[").append(table.getTableName()).append("]: ");
                    if (CollectionUtils.isNotEmpty(table.getFields())) {
                        // Field names are read through the nested field data of each table field
                        // and joined with commas.
                        sb.append(table.getFields().stream()
                                .map(f -> f.getFieldData().getField().getName())
                                .collect(Collectors.joining(", ")));
                    }
                    sb.append("\n");
                }
            }
        }

        if (CollectionUtils.isNotEmpty(matchedKnowledge)) {
            sb.append("\n【相关业务知识】\n");
            for (KnowledgeBean k : matchedKnowledge) {
                sb.append("- ").append(k.getDescription().getQuery()).append("\n");
            }
        }

        return sb.toString();
    }

    // ---- Session Preference 跨 SkillContext 存取 ----

    @SuppressWarnings("unchecked")
    private <T> T getSessionPreference(SkillContext ctx, String key) {
        // A missing agent context or session yields null, which makes call take the fresh-cut
        // branch; the cast to T is unchecked, so a value of the wrong type fails where it is
        // assigned.
        AgentSession agentSession = ctx.getAgentContext() != null
                ? ctx.getAgentContext().getSession() : null;
        if (agentSession != null) {
            return (T) agentSession.getPreferences().get(key);
        }
        return null;
    }

    private void putSessionPreference(SkillContext ctx, String key, Object value) {
        // Null values are never stored, so an older value under the same key stays in place.
        AgentSession agentSession = ctx.getAgentContext() != null
                ? ctx.getAgentContext().getSession() : null;
        if (agentSession != null && value != null) {
            agentSession.getPreferences().put(key, value);
        }
    }
}
