/*
 * Picks the data subject (datasource) a data query will run against and records it in the shared
 * DataQueryContext. call tries, in order: restoring a subject id cached in the skill context or
 * agent session preferences, matching the user's tablesChoice argument, and taking the only
 * datasource when there is just one. Failing those, it asks an LLM using per-subject tokenisation
 * evidence from AIConnector.rankSubject, then asks an LLM using datasource schemas, and as a last
 * resort picks the first datasource. Both LLM paths end in handleLLMResponse, which accepts the
 * named subject when confidence reaches the threshold or auto-disambiguation is on; otherwise it
 * returns a structured question listing every datasource. Every selection goes through
 * applySelection, which fills the context, loads the subject schema and caches the id for later
 * restores.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.ConversationSessionUserProfileBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.KnowledegeBaseRuleBean;
import com.solberix.plugin.dora.agent.bean.enums.BusinessRuleStatus;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.llm.DoraLLMInvokeResult;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmMessage;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.conversation.tool.SchemaAdapter;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubService;
import com.solberix.plugin.dora.agent.service.skill.dataquery.DataQueryContext;
import com.solberix.plugin.dora.agent.service.skill.dataquery.KnowledgeBeanConverter;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 选择主题工具：
 * 依次尝试会话缓存恢复、用户直接指定、唯一数据源直选，
 * 否则先通过 rankSubject 获取每个主题的切词和字段匹配结果交给 LLM 判断，
 * 失败时降级为基于数据源 schema 的 LLM 选择。
 */
@AutoBind
public class SelectSubjectTool implements Tool {

    /**
     * LLM confidence a selection needs to be applied without asking the user, unless
     * auto-disambiguation is on. For example, 0.9 is accepted and 0.8 leads to a question.
     */
    private static final double CONFIDENCE_THRESHOLD = 0.85;
    /**
     * Caps how many tables per datasource appendSchema writes into the fallback prompt, keeping
     * the prompt size bounded when schemas are large.
     */
    private static final int MAX_TABLES_IN_PROMPT = 3;

    /**
     * Both collaborators are looked up once from ConversationContext when the tool instance is
     * built, not on each call.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final KnowledgeHubService knowledgeHubService = ConversationContext.getBean(KnowledgeHubService.class);

    // ==================== Tool 接口 ====================

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // The two maps passed here are empty, but call still reads an optional tablesChoice entry
        // from the request arguments.
        return new ToolDefinition(
                "selectSubject",
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_Select_Subject_Name"),
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_Select_Subject_Description"),
                new HashMap<>(),
                new HashMap<>(),
                ToolAnnotations.builder().build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // The data query context must already have been stored under "dq_ctx" by an earlier step.
        // Without it the tool fails at once.
        DataQueryContext dqCtx = context.getShared("dq_ctx");
        Locale locale = AgentLocaleUtils.resolveLocale(context);
        if (dqCtx == null) {
            return ToolResult.failure(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Context_Not_Initialized"));
        }

        // A null request or null argument map is treated as no arguments, so tablesChoice then
        // reads as null.
        Map<String, Object> args = request != null && request.getArguments() != null
                ? request.getArguments() : Collections.emptyMap();

        // 检查用户是否已直接选择了主题
        String subjectChoice = (String) args.get("tablesChoice");

        // An empty or null datasource list ends the call here, so every later step can rely on at
        // least one datasource (get(0) below).
        List<DatasourceBean> datasources = dqCtx.getDatasources();
        if (CollectionUtils.isEmpty(datasources)) {
            return ToolResult.failure(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_No_Available_Subject"));
        }

        // 会话复用：已选择过主题 → 直接返回，避免重复选择
        if (dqCtx.getSelectedSubjectId() == null && matchByName(datasources, subjectChoice) == null) {
            // Restore runs only when nothing is selected yet and the explicit choice does not name
            // a datasource, so a fresh user choice always wins over the cache. The skill-context
            // value is checked before the session preferences.
            String cachedId = context.getShared("dq_selected_subject_id");
            if (cachedId == null) {
                // 跨请求恢复：从 AgentSession.preferences 取
                var agentSession = context.getAgentContext() != null ? context.getAgentContext().getSession() : null;
                if (agentSession != null) {
                    cachedId = (String) agentSession.getPreferences().get("dq_selected_subject_id");
                }
            }
            if (cachedId != null) {
                // If the cached id no longer resolves to any current datasource,
                // applySelectionById changes nothing, the selected id stays null, and the call
                // falls through to the normal selection steps.
                applySelectionById(dqCtx, cachedId, context);
                if (dqCtx.getSelectedSubjectId() != null) {
                    FineLoggerFactory.getLogger().info("[SelectSubjectTool] Restored cached subject: {}",
                            dqCtx.getSelectedSubjectName());
                    return ToolResult.successText(
                            DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Subject_Restored",
                                    dqCtx.getSelectedSubjectName()));
                }
            }
        }

        // An explicit choice that matches no datasource, by exact name or id or by substring, is
        // only logged. Selection then continues as if no choice had been given.
        if (subjectChoice != null && !subjectChoice.isEmpty()) {
            DatasourceBean matched = matchByName(datasources, subjectChoice);
            if (matched != null) {
                applySelection(dqCtx, matched, context);
                return ToolResult.successText(
                        DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_Select_Subject_Selected", matched.getName()));
            }
            FineLoggerFactory.getLogger().info("[SelectSubjectTool] User selected '{}' not found, falling through", subjectChoice);
        }

        // With exactly one datasource there is nothing to choose, so no LLM call or rank is made.
        if (datasources.size() == 1) {
            applySelection(dqCtx, datasources.get(0), context);
            return ToolResult.successText(
                    DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_Select_Subject_Selected", datasources.get(0).getName()));
        }

        // Knowledge is loaded once and passed to both LLM paths. loadKnowledge also stores it in
        // the context when any knowledge space is configured.
        List<KnowledgeBean> knowledgeList = loadKnowledge(dqCtx);

        // Approach C: rank → LLM（不区分 autoDisambiguate，统一路径）
        try {
            // Any exception from the rank path, including the deliberate one when no conversation
            // session exists, switches to the schema-based LLM selection.
            return selectByRankThenLLM(dqCtx, context, knowledgeList);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[SelectSubjectTool] Approach C failed, falling back to selectByLLM", e);
            try {
                return selectByLLM(dqCtx, context, knowledgeList);
            } catch (Exception e2) {
                FineLoggerFactory.getLogger().error("[SelectSubjectTool] selectByLLM also failed", e2);
                // When both LLM paths throw, the first datasource is chosen so the query can
                // proceed. The reply text tells the user a default was used.
                applySelection(dqCtx, datasources.get(0), context);
                return ToolResult.successText(
                        DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Subject_Select_Failed_Default", datasources.get(0).getName()));
            }
        }
    }

    // ==================== Approach C: Rank → LLM（统一路径） ====================

    /**
     * Approach C: 每次请求都视为一个新的 query 进行 rank + LLM 判断。
     *
     * <p>调用 AIConnector.rankSubject 获取每个主题的切词和字段匹配结果 + 歧义信息，
     * 然后连同业务知识拼接后提交给 LLM 做最终主题选择。失败时由调用方降级到 selectByLLM。</p>
     *
     * @throws IllegalStateException 如果没有 ConversationChatSession
     */
    private ToolResult selectByRankThenLLM(DataQueryContext dqCtx, SkillContext context, List<KnowledgeBean> knowledgeList) {
        // The rank call needs the conversation session's id, subject ids and user profile.
        // Throwing here, rather than returning, is what routes call into its fallback.
        ConversationChatSession session = dqCtx.getConversationSession();
        if (session == null) {
            FineLoggerFactory.getLogger().info("[SelectSubjectTool] selectByRankThenLLM skipped: no ConversationChatSession");
            throw new IllegalStateException("ConversationChatSession is null");
        }

        // 1. 调用 rankSubject 获取每个主题的切词和字段匹配结果 + 歧义信息
        AIRankSubjectResult rankResult = performSubjectRank(dqCtx, session);

        // 2. 将 rank evidence（歧义 + 切词匹配结果）+ 业务知识拼接给 LLM
        return selectByLLMWithRankEvidence(dqCtx, context, rankResult, knowledgeList);
    }

    /**
     * 通过 AIConnector 获取主题切词和字段匹配结果 + 歧义检测。
     */
    private AIRankSubjectResult performSubjectRank(DataQueryContext dqCtx, ConversationChatSession session) {
        FineLoggerFactory.getLogger().info("[SelectSubjectTool] Calling rankSubject for query: {}", dqCtx.getUserQuery());

        // The session's user profile is read directly, so the rank path assumes it is present. A
        // failure here is caught by call's fallback.
        ConversationSessionUserProfileBean userProfileBean = session.getConversationUserProfileBean();
        // Collects the ambiguous-word record from each stored disambiguation bean so rankSubject
        // can take earlier user disambiguations into account.
        List<SubjectWordAmbiguity> subjectWordAmbiguities = userProfileBean.getSubjectWordDisambiguationBeans()
                .stream().map(SubjectWordDisambiguationBean::getAmbiguityWords).collect(Collectors.toList());

        QuerySentence question = QuerySentence.createSimpleSentence(dqCtx.getUserQuery());
        // The rank is restricted to the session's available subject ids and uses the query's
        // locale, defaulting to Locale.CHINA when none is set.
        return aiConnector.rankSubject(
                question,
                subjectWordAmbiguities,
                session.getChatSessionId(),
                session.getAvailableSubjectIds(),
                userProfileBean.getSubjectChatCount(),
                dqCtx.getLocale() != null ? dqCtx.getLocale() : Locale.CHINA
        );
    }

    /**
     * 加载知识库规则（供 LLM 使用）
     */
    private List<KnowledgeBean> loadKnowledge(DataQueryContext dqCtx) {
        // With no knowledge spaces, an empty list is returned and the context's knowledge is left
        // as it was.
        List<String> knowledgeSpaceIds = dqCtx.getKnowledgeSpaceIds();
        if (CollectionUtils.isEmpty(knowledgeSpaceIds)) {
            return Collections.emptyList();
        }

        List<KnowledgeBean> allKnowledge = new ArrayList<>();
        for (String spaceId : knowledgeSpaceIds) {
            // Each space is loaded independently. A failing space is logged and skipped, so the
            // result may hold rules from only some spaces.
            try {
                List<KnowledegeBaseRuleBean> rules =
                        knowledgeHubService.getRules(spaceId);
                // Only rules whose status is ACTIVE are converted into KnowledgeBean entries for
                // the prompts.
                allKnowledge.addAll(rules.stream()
                        .filter(r -> r.getStatus() == BusinessRuleStatus.ACTIVE)
                        .map(KnowledgeBeanConverter::toKnowledgeBean)
                        .collect(Collectors.toList()));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[SelectSubjectTool] Failed to load KB rules, spaceId={}", spaceId, e);
            }
        }
        FineLoggerFactory.getLogger().info("[SelectSubjectTool] Loaded {} knowledge rules from {} spaces",
                allKnowledge.size(), knowledgeSpaceIds.size());
        // The combined list is stored in the context and also returned. buildSelectionPrompt
        // relies on this being the same list instance to avoid printing the knowledge twice.
        dqCtx.setKnowledge(allKnowledge);
        return allKnowledge;
    }

    /**
     * LLM 决策（带 rank evidence）：将业务知识 + 歧义信息 + 切词匹配结果 拼接成 prompt 给 LLM
     */
    private ToolResult selectByLLMWithRankEvidence(DataQueryContext dqCtx, SkillContext context,
                                                    AIRankSubjectResult rankResult,
                                                    List<KnowledgeBean> knowledgeList) {
        // Uses the agent session's LLM gateway, client config and user authority. The session is
        // assumed to exist on this path, and any failure falls back in call.
        var agentSession = context.getAgentContext().getSession();
        var llm = agentSession.getLlmGateway();
        LLMClientConfig config = agentSession.getLlmConfig();

        List<DoraLlmMessage> messages = new ArrayList<>();
        messages.add(DoraLlmMessage.builder()
                .role("system")
                .content(buildRankEvidenceSystemPrompt(dqCtx.getLocale()))
                .build());
        messages.add(DoraLlmMessage.builder()
                .role("user")
                .content(buildRankEvidenceUserPrompt(dqCtx, rankResult, knowledgeList))
                .build());

        // The reply content goes unchanged to handleLLMResponse, which copes with non-JSON text.
        DoraLLMInvokeResult result = llm.chat(messages, config, agentSession.getUserAuthority());
        String content = result.getContent();
        FineLoggerFactory.getLogger().info("[SelectSubjectTool] RankEvidence LLM response: {}", content);

        return handleLLMResponse(dqCtx, context, content);
    }

    /**
     * 构建 rank evidence 版 system prompt（含显式思考步骤）
     */
    private String buildRankEvidenceSystemPrompt(Locale locale) {
        // The language instruction is prepended so the reply's text fields follow the user's
        // locale. This prompt asks for thinking, selected, confidence and reason, but no
        // candidates array, so on this path the follow-up question shows datasource names without
        // per-candidate reasons.
        return buildLanguageInstruction(locale) + """

你是一个专业的数据分析师。

## 背景
系统已对用户问题在每个主题下进行了切词和字段匹配。切词结果展示了用户问题中的每个词对应到各主题中的哪个具体字段（如维度、指标等），未被识别的词标记为 UNK。

## 判断方法
切词结果将用户的自然语言与具体字段建立了映射关系，请结合这些映射关系和业务知识来判断用户问题最适合哪个主题：
1. 通过切词结果了解用户问题中的关键词在各主题中分别对应什么字段
2. 结合业务知识判断这些字段映射在哪个主题的业务场景中最合理
3. UNK（未识别词）不代表主题不匹配，用户问题中常包含修饰词、时间描述等自然语言表达，这些词未被识别是正常的
4. 歧义信息提示同一个词在不同主题中映射到了不同字段，需结合业务知识做判断

## 返回格式（严格 JSON）
你必须先完成以下思考步骤，在 thinking 字段中逐步回答，然后根据思考结果确定 confidence：

```json
{
  "thinking": {
    "step1_matching_diff": "各主题的匹配结果是否有明显差异？（比较匹配到的维度/指标字段）",
    "step2_knowledge": "业务知识是否明确指向某个主题？（如果没有业务知识，回答'无业务知识'）",
    "step3_confidence_decision": "根据以上两步确定置信度"
  },
  "selected": "主题名称",
  "confidence": 0.95,
  "reason": "选择理由"
}
```

## 是否拒答的判断（必须严格遵守）
按以下优先级判断，禁止轻易拒答：
1. **有字段匹配**：只要切词结果中有任何维度或指标匹配成功 → 必须选择该主题，禁止拒答。UNK 词（修饰语、时间词、动作词等）不影响判断
2. **无字段匹配但语义相关**：即使切词没有匹配到具体字段，但用户问题在语义上与该主题的业务领域相关 → 仍应选择该主题
3. **完全不相关**：仅当用户问题与所有主题在语义上完全无关时，才允许返回 selected=null

## 置信度规则
- 业务知识明确指向某个主题 → confidence 可以 >= 0.85
- 无业务知识 + 匹配结果相同或相似 → confidence 适当降低
- 禁止根据主题名称推测（如认为某个是"主版本"，另一个是"测试版"），主题名称不是判断依据
- 仅当与所有主题完全不相关时: {"selected": null, "reason": "拒答理由"}""";
    }

    /**
     * 构建 rank evidence 版 user prompt（含每个主题的切词匹配结果 + 歧义信息）
     */
    private String buildRankEvidenceUserPrompt(DataQueryContext dqCtx, AIRankSubjectResult rankResult,
                                                List<KnowledgeBean> knowledgeList) {
        // Builds the user message from the query, one section per ranked sentence, any
        // ambiguities, and the descriptions of the knowledge rules.
        StringBuilder sb = new StringBuilder();
        sb.append("用户问题: ").append(dqCtx.getUserQuery()).append("\n\n");

        // 每个主题的切词匹配结果
        sb.append("## 各主题字段匹配分析\n");
        // Each ranked sentence is the query tokenised against one subject. A null list yields a
        // heading with no subject sections.
        List<QuerySentence> sentences = rankResult.getRankedSentences();
        if (sentences != null) {
            for (int i = 0; i < sentences.size(); i++) {
                QuerySentence sentence = sentences.get(i);
                String subjectId = sentence.getSubjectId();
                String subjectName = resolveSubjectName(dqCtx, subjectId);
                // Subjects are numbered from 1 in rank order, and shown by readable name where the
                // session knows it, otherwise by id.
                sb.append("\n### 主题 ").append(i + 1).append(": ").append(subjectName).append("\n");
                sb.append("匹配结果: ").append(serializeTokens(sentence)).append("\n");
                sb.append("未识别词: ").append(countUNK(sentence)).append("\n");
            }
        }

        // 歧义信息
        if (CollectionUtils.isNotEmpty(rankResult.getAmbiguities())) {
            // Each ambiguity line names a word and one subject containing it, so a word found in
            // two subjects appears on two lines.
            sb.append("\n## 歧义信息\n");
            rankResult.getAmbiguities().forEach(a ->
                    sb.append("- \"").append(a.getWord()).append("\" 存在于主题 ")
                            .append(resolveSubjectName(dqCtx, a.getSubjectId())).append("\n"));
        }

        // 业务知识
        if (CollectionUtils.isNotEmpty(knowledgeList)) {
            sb.append("\n## 业务知识\n");
            // Only each rule's description query text is sent, not the full rule.
            knowledgeList.forEach(k -> sb.append("- ").append(k.getDescription().getQuery()).append("\n"));
        }

        // The whole prompt is logged at info level, including the user's question and knowledge
        // text.
        FineLoggerFactory.getLogger().info("[SelectSubjectTool] RankEvidence prompt:\n{}", sb);
        return sb.toString();
    }

    /**
     * 将切词结果序列化为 [词(类型→字段)] 形式，让 LLM 直观看到每个词映射到哪个数据源字段
     */
    private String serializeTokens(QuerySentence sentence) {
        // Renders each token as [text(TYPE→field)]. For example, a token "region" of some type T
        // mapped to field "area" becomes [region(T→area)], and with no table field it becomes
        // [region(T)].
        if (sentence.getTokens() == null) return "无";
        return sentence.getTokens().stream()
                .map(token -> {
                    WordType type = token.getType();
                    // UNK and ORIGIN tokens are both shown as unrecognised, matching how countUNK
                    // counts them.
                    if (type == WordType.UNK || type == WordType.ORIGIN) {
                        return "[" + token.getText() + "(未识别)]";
                    }
                    String field = token.getTableField() != null ? "→" + token.getTableField() : "";
                    return "[" + token.getText() + "(" + type.name() + field + ")]";
                })
                .collect(Collectors.joining(" "));
    }

    /**
     * 统计未识别词数量和内容（提醒 LLM 这些词未被识别，但不代表不匹配）
     */
    private String countUNK(QuerySentence sentence) {
        // For example, tokens "last" and "month" both unrecognised yield "2 个: last、month". When
        // every token is recognised the text says so explicitly instead of giving a count of 0.
        if (sentence.getTokens() == null) return "无";
        long unkCount = sentence.getTokens().stream()
                .filter(t -> t.getType() == WordType.UNK || t.getType() == WordType.ORIGIN).count();
        if (unkCount == 0) return "无（全部识别）";
        // 列出具体的未识别词，帮助 LLM 识别修饰词/时间词
        List<String> unkWords = sentence.getTokens().stream()
                .filter(t -> t.getType() == WordType.UNK || t.getType() == WordType.ORIGIN)
                .map(QueryToken::getText)
                .collect(Collectors.toList());
        return unkCount + " 个: " + String.join("、", unkWords);
    }

    /**
     * 将 subjectId 解析为可读名称
     */
    private String resolveSubjectName(DataQueryContext dqCtx, String subjectId) {
        // A null id prints as "未知". An id not found in the session's available subjects prints as
        // the raw id.
        if (subjectId == null) return "未知";
        // 从 ConversationChatSession 中查找
        ConversationChatSession session = dqCtx.getConversationSession();
        if (session != null) {
            // The first session subject whose id matches supplies the name from its schema bean.
            return session.getAvailableSubjectSessionInfos().stream()
                    .filter(info -> subjectId.equals(info.getSubjectId()))
                    .map(info -> info.getSchemaBean().getSubjectName())
                    .findFirst()
                    .orElse(subjectId);
        }
        return subjectId;
    }

    // ==================== 公共逻辑 ====================

    private ToolResult handleLLMResponse(DataQueryContext dqCtx, SkillContext context, String content) {
        // Turns an LLM reply into either a selection, a refusal failure, or a question to the
        // user. Both LLM paths share this logic.
        Locale locale = AgentLocaleUtils.resolveLocale(context);
        // 解析 LLM 返回的 JSON
        JSONObject parsed = LlmParseUtil.parseJson(content);

        if (parsed == null) {
            // 兜底：按名称匹配
            DatasourceBean nameMatched = matchByName(dqCtx.getDatasources(), content);
            if (nameMatched != null) {
                applySelection(dqCtx, nameMatched, context);
                return ToolResult.successText(
                        DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_Select_Subject_Selected", nameMatched.getName()));
            }
            // 兜底选择
            if (dqCtx.isAutoDisambiguate()) {
                // With auto-disambiguation on, an unparseable reply still selects the first
                // datasource. Otherwise the user is asked, with no candidate reasons.
                FineLoggerFactory.getLogger().info("[SelectSubjectTool] Auto-disambiguate: LLM response unparseable, selecting first subject");
                applySelection(dqCtx, dqCtx.getDatasources().get(0), context);
                return ToolResult.successText(
                        DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_Select_Subject_Selected", dqCtx.getDatasources().get(0).getName()));
            }
            // 非 autoDisambiguate：弹问题让用户选
            return buildSubjectQuestion(locale, dqCtx.getDatasources(), Collections.emptyList());
        }

        // 解析候选主题
        List<CandidateInfo> candidates = parseCandidates(parsed);
        // A null, empty or literal "null" selected value is the refusal signalled by both prompts,
        // and ends the call as a failure carrying the LLM's reason if one is given.
        String selectedName = parsed.getString("selected");

        // LLM 拒答（所有主题都不匹配）
        if (selectedName == null || selectedName.isEmpty() || "null".equalsIgnoreCase(selectedName)) {
            String reason = parsed.getString("reason");
            return ToolResult.failure(
                    reason != null ? DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_No_Matched_Subject_With_Reason", reason)
                            : DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_No_Matched_Subject"));
        }

        // 选择理由，仅在主题被选中时写入上下文
        String reason = parsed.getString("reason");

        // fastjson2's getDoubleValue reads a missing confidence as 0, so a reply without it is
        // applied only under auto-disambiguation.
        double confidence = parsed.getDoubleValue("confidence");
        FineLoggerFactory.getLogger().info("[SelectSubjectTool] selected={}, confidence={}", selectedName, confidence);

        // A confident or auto-disambiguated answer is applied only if its name matches a
        // datasource. An unknown name falls through to the question, even at confidence 0.95.
        if (confidence >= CONFIDENCE_THRESHOLD || dqCtx.isAutoDisambiguate()) {
            DatasourceBean matched = matchByName(dqCtx.getDatasources(), selectedName);
            if (matched != null) {
                applySelection(dqCtx, matched, context);
                // Set selectReason for downstream tools
                if (reason != null) {
                    // The reason is stored only for an applied selection, so downstream tools
                    // never see the reason for a subject that was not chosen.
                    dqCtx.setSubjectSelectReason(reason);
                }
                // Only a log line, marking that auto-disambiguation let a below-threshold answer
                // through.
                if (dqCtx.isAutoDisambiguate() && confidence < CONFIDENCE_THRESHOLD) {
                    FineLoggerFactory.getLogger().info("[SelectSubjectTool] Auto-disambiguate: accepted low-confidence subject={}, confidence={}", selectedName, confidence);
                }
                return ToolResult.successText(
                        DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Step_Select_Subject_Selected", matched.getName()));
            }
        }

        // Low confidence without auto-disambiguation, or an unmatched name, ends in a question
        // that lists every datasource, with reasons taken from the candidates parsed earlier.
        return buildSubjectQuestion(locale, dqCtx.getDatasources(), candidates);
    }

    /**
     * Fallback LLM selection that sends each datasource's name, description and up to three tables
     * of fields instead of rank evidence. The reply is handled by the same handleLLMResponse
     * rules.
     */
    private ToolResult selectByLLM(DataQueryContext dqCtx, SkillContext context, List<KnowledgeBean> knowledgeList) {
        var session = context.getAgentContext().getSession();
        var llm = session.getLlmGateway();
        LLMClientConfig config = session.getLlmConfig();

        List<DoraLlmMessage> messages = new ArrayList<>();
        messages.add(DoraLlmMessage.builder()
                .role("system")
                .content(buildSystemPrompt(dqCtx.getLocale()))
                .build());
        messages.add(DoraLlmMessage.builder()
                .role("user")
                .content(buildSelectionPrompt(dqCtx, knowledgeList))
                .build());

        DoraLLMInvokeResult result = llm.chat(messages, config, session.getUserAuthority());
        String content = result.getContent();
        FineLoggerFactory.getLogger().info("[SelectSubjectTool] LLM fallback response: {}", content);

        return handleLLMResponse(dqCtx, context, content);
    }

    /**
     * 构建主题选择追问消息
     */
    private ToolResult buildSubjectQuestion(Locale locale, List<DatasourceBean> datasources, List<CandidateInfo> candidates) {
        // The reply text lists every datasource in context order, numbered from 1, adding the
        // LLM's reason when a candidate fuzzily matches that name.
        StringBuilder sb = new StringBuilder();
        sb.append(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Subject_Question_Prefix")).append("\n\n");

        for (int i = 0; i < datasources.size(); i++) {
            DatasourceBean ds = datasources.get(i);
            sb.append(i + 1).append(". **").append(ds.getName()).append("**");
            // 从候选中找到对应的 reason
            CandidateInfo ci = findCandidate(candidates, ds.getName());
            if (ci != null && ci.reason != null) {
                sb.append(" — ").append(ci.reason);
            }
            sb.append("\n");
        }
        sb.append("\n").append(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Subject_Question_Parameter_Hint"));

        // The structured content marks this as a SUBJECT_SELECTION question and carries each
        // datasource's id and name, so a client can offer them as choices.
        Map<String, Object> meta = new HashMap<>();
        meta.put("questionType", "SUBJECT_SELECTION");
        List<Map<String, String>> options = new ArrayList<>();
        for (DatasourceBean ds : datasources) {
            Map<String, String> opt = new HashMap<>();
            opt.put("id", ds.getId());
            opt.put("name", ds.getName());
            options.add(opt);
        }
        meta.put("options", options);

        // The result is not an error: asking the user is a normal outcome of this tool.
        return ToolResult.builder()
                .content(Collections.singletonList(ToolContent.text(sb.toString())))
                .structuredContent(meta)
                .error(false)
                .build();
    }

    /**
     * Records the datasource, its resolved subject id and its name. The model id starts as the
     * subject id and is replaced by the first model's id only when the session has a schema with
     * models.
     */
    private void applySelection(DataQueryContext dqCtx, DatasourceBean datasource, SkillContext context) {
        dqCtx.setSelectedDatasource(datasource);
        String subjectId = SchemaAdapter.resolveSubjectId(datasource);
        dqCtx.setSelectedSubjectId(subjectId);
        dqCtx.setSelectedSubjectName(datasource.getName());
        dqCtx.setSelectedModelId(subjectId);
        // Schema lookup failures are logged and swallowed, so the selection still stands, without
        // a schema, and with the model id equal to the subject id.
        try {
            if (dqCtx.getConversationSession() != null && subjectId != null) {
                ConversationSubjectSessionInfo info = dqCtx.getConversationSession().getConversationSubjectInfoBySubjectId(subjectId);
                if (info != null && info.getSchemaBean() != null) {
                    SubjectSchemaBean schema = info.getSchemaBean();
                    if (schema.getModels() != null && !schema.getModels().isEmpty()) {
                        SubjectModelSchemaBean firstModel = schema.getModels().get(0);
                        dqCtx.setSelectedModelId(firstModel.getModelId());
                        dqCtx.setSelectedSchema(schema);
                    }
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[SelectSubjectTool] Failed to load schema for subjectId={}", subjectId);
        }

        // Caching is skipped when the subject id resolves to null, so such a selection cannot be
        // restored later.
        if (context != null && dqCtx.getSelectedSubjectId() != null) {
            context.putShared("dq_selected_subject_id", dqCtx.getSelectedSubjectId());
            context.putShared("dq_selected_subject_name", dqCtx.getSelectedSubjectName());
            // 同时持久化到 AgentSession.preferences（跨请求复用）
            var agentSession = context.getAgentContext() != null ? context.getAgentContext().getSession() : null;
            if (agentSession != null) {
                // Writing to session preferences is what lets a later request restore the subject
                // in call, even when the skill context is new.
                agentSession.getPreferences().put("dq_selected_subject_id", dqCtx.getSelectedSubjectId());
                agentSession.getPreferences().put("dq_selected_subject_name", dqCtx.getSelectedSubjectName());
            }
        }
    }

    /** 会话复用：按已选的 subjectId 恢复选择状态 */
    private void applySelectionById(DataQueryContext dqCtx, String subjectId, SkillContext context) {
        // Linear search by resolved subject id. The first matching datasource is applied, and no
        // match leaves the context unchanged.
        if (dqCtx.getDatasources() == null) return;
        for (DatasourceBean ds : dqCtx.getDatasources()) {
            if (subjectId.equals(SchemaAdapter.resolveSubjectId(ds))) {
                applySelection(dqCtx, ds, context);
                return;
            }
        }
    }

    // ==================== Prompt 构建 ====================

    private DatasourceBean matchByName(List<DatasourceBean> datasources, String text) {
        // Null or blank text never matches. Exact name or id matches are tried across all
        // datasources before any substring match.
        if (text == null || datasources == null) return null;
        String cleaned = text.trim();
        if (cleaned.isEmpty()) return null;
        for (DatasourceBean ds : datasources) {
            if (cleaned.equals(ds.getName()) || cleaned.equals(ds.getId())) return ds;
        }
        for (DatasourceBean ds : datasources) {
            // Substring matching works both ways and returns the first datasource in list order.
            // For example, "Sales" matches a datasource named "Sales Orders", and "show Sales
            // Orders data" matches it too.
            if (cleaned.contains(ds.getName()) || ds.getName().contains(cleaned)) return ds;
        }
        return null;
    }

    /**
     * 解析 LLM 返回的 candidates 数组
     */
    private List<CandidateInfo> parseCandidates(JSONObject parsed) {
        List<CandidateInfo> result = new ArrayList<>();
        try {
            // A missing candidates array gives an empty list. If parsing fails partway through,
            // the entries read so far are kept.
            JSONArray arr = parsed.getJSONArray("candidates");
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    result.add(new CandidateInfo(
                            obj.getString("name"),
                            obj.getString("reason"),
                            obj.getDoubleValue("confidence")));
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[SelectSubjectTool] Failed to parse candidates");
        }
        return result;
    }

    private CandidateInfo findCandidate(List<CandidateInfo> candidates, String dsName) {
        if (candidates == null || dsName == null) return null;
        for (CandidateInfo c : candidates) {
            // Matches by equal name or by either name containing the other, so a short candidate
            // name like "Sales" attaches to the first datasource whose name contains it.
            if (c.name != null && (c.name.equals(dsName) || dsName.contains(c.name) || c.name.contains(dsName))) {
                return c;
            }
        }
        return null;
    }

    /**
     * System prompt（含置信度评分）
     */
    private String buildSystemPrompt(Locale locale) {
        // The fallback prompt asks for a per-candidate array and gives numeric confidence bands,
        // aligned with the 0.85 threshold, that handleLLMResponse then applies.
        return buildLanguageInstruction(locale) + """

你是一个专业的数据分析师。请根据用户的问题，评估各数据源的匹配程度并给出置信度。

## 返回格式（严格返回 JSON，不要包含其他内容）
```json
{
  "selected": "最匹配的数据源名称",
  "confidence": 0.9,
  "reason": "整体分析说明",
  "candidates": [
    {"name": "数据源A", "reason": "匹配理由", "confidence": 0.9},
    {"name": "数据源B", "reason": "匹配理由", "confidence": 0.5}
  ]
}
```

## 置信度评分规则
- 高置信度 (≥0.85)：用户提到的核心字段仅存在于一个数据源，或明确提到了数据源名称
- 中置信度 (0.5~0.85)：多个数据源都包含相关字段，但有一个更合适
- 低置信度 (<0.5)：多个数据源都能满足，差异不明显

## 重要原则
1. **只要数据源中有相关的维度或指标字段，就必须选择，禁止拒答**
2. 即使没有精确字段匹配，只要用户问题与数据源的业务领域语义相关，也应选择
3. 宁可给低置信度让用户选择，也不要给高置信度选错数据源
4. 核心字段在多个数据源中都存在时，置信度不应超过 0.7
5. 仅当用户问题与所有数据源完全不相关时，才返回 {"selected": null, "reason": "拒答理由"}""";
    }

    private String buildLanguageInstruction(Locale locale) {
        // A null locale is written as the zh-CN tag, the same default used for the rank call.
        String localeTag = locale == null ? Locale.CHINA.toLanguageTag() : locale.toLanguageTag();
        return "输出语言要求：\n"
                + "- 当前用户语言配置：" + localeTag + "。\n"
                + "- JSON 字段 selected、reason、candidates[].reason 使用当前用户语言。\n"
                + "- 数据源名称、字段名、指标名、业务实体名保持原样，不要翻译。";
    }

    private String buildSelectionPrompt(DataQueryContext dqCtx, List<KnowledgeBean> knowledgeList) {
        StringBuilder sb = new StringBuilder();
        sb.append("用户问题: ").append(dqCtx.getUserQuery()).append("\n\n");
        sb.append("可用的数据源:\n");

        // The list is non-empty here, because call rejects an empty datasource list before any LLM
        // path.
        List<DatasourceBean> datasources = dqCtx.getDatasources();
        for (int i = 0; i < datasources.size(); i++) {
            DatasourceBean ds = datasources.get(i);
            sb.append("\n### 数据源 ").append(i + 1).append(": ").append(ds.getName());
            if (ds.getDescription() != null && !ds.getDescription().isEmpty()) {
                sb.append("\n描述: ").append(ds.getDescription());
            }
            appendSchema(sb, ds);
            sb.append("\n");
        }

        if (CollectionUtils.isNotEmpty(knowledgeList)) {
            sb.append("\n业务知识:\n");
            knowledgeList.forEach(k -> sb.append("- ").append(k.getDescription().getQuery()).append("\n"));
        }
        // Reference comparison: when loadKnowledge stored this same list, the second section is
        // skipped. It is printed only if the context holds a different, non-empty list, for
        // example one kept from before when no knowledge spaces are configured.
        if (dqCtx.getKnowledge() != knowledgeList && CollectionUtils.isNotEmpty(dqCtx.getKnowledge())) {
            sb.append("\n相关业务知识:\n");
            dqCtx.getKnowledge().forEach(k -> sb.append("- ").append(k.getDescription().getQuery()).append("\n"));
        }
        return sb.toString();
    }

    private void appendSchema(StringBuilder sb, DatasourceBean ds) {
        // Writes each table as its name followed by comma-separated fields, stopping after
        // MAX_TABLES_IN_PROMPT tables.
        if (ds == null || CollectionUtils.isEmpty(ds.getSchema())) return;
        int tableCount = 0;
        for (var table : ds.getSchema()) {
            if (tableCount >= MAX_TABLES_IN_PROMPT) break;
            sb.append("\n  表[").append(table.getTableName()).append("]: ");
            if (CollectionUtils.isNotEmpty(table.getFields())) {
                sb.append(table.getFields().stream()
                        .map(f -> {
                            String name = f.getFieldName();
                            // An alias is appended only when it differs from the field name. For
                            // example, field "amt" with alias "Amount" becomes amt(Amount), while
                            // an identical alias adds nothing.
                            if (f.getFieldAlias() != null && !f.getFieldAlias().equals(name)) {
                                name += "(" + f.getFieldAlias() + ")";
                            }
                            return name;
                        })
                        .collect(Collectors.joining(", ")));
            }
            tableCount++;
        }
    }

    /**
     * 候选主题信息
     */
    @Data
    private static class CandidateInfo {
        final String name;
        final String reason;
        final double confidence;
    }

}
