/*
 * A mutable state holder for one conversational query. It carries the raw inputs, which are the
 * user text, datasources, rules, glossary, schemas, knowledge, session, locale, authority, quoted
 * content and a string-to-flag map. It also carries the results later steps store: the chosen
 * subject, model, schema and datasource, the resolved query sentence, matched knowledge,
 * disambiguation entries, intentions, a DSL string, a completed query, quoted info, an IntentSpec
 * and resolved charts. There is no validation, copying or synchronization, so the getters return
 * exactly the references the setters stored. Every field except disambiguation stays null until it
 * is set.
 */
package com.solberix.plugin.dora.agent.service.conversation.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.dora.agent.bean.BusinessRule;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.GlossaryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plain bean whose setters may be called in any order and any number of times. A later setter call
 * replaces the earlier value outright, with no merging.
 */
public class QueryContext {

    // ===== 基础输入 =====
    private String userQuery;
    /**
     * Candidate datasources. The single chosen one is held separately in selectedDatasource, and
     * nothing here checks that it is one of these.
     */
    private List<DatasourceBean> datasources;
    private List<BusinessRule> businessRules;
    private List<GlossaryItem> glossary;
    /**
     * All available subject schemas. selectedSchema is stored independently, so nothing here keeps
     * the two consistent.
     */
    private List<SubjectSchemaBean> schemas;
    private List<KnowledgeBean> knowledge;
    /**
     * Session object passed through unchanged. This class never reads it.
     */
    private ConversationChatSession conversationSession;
    private Locale locale;
    private UserAuthority userAuthority;
    private AIQuotedContentBean aiQuotedContentBean;
    /**
     * Map from string keys to Boolean flags, stored and returned as given. A null map stays null.
     */
    private Map<String, Boolean> fuzzMatchMap;

    // ===== 语义解析输出 =====
    private String selectedSubjectId;
    /**
     * Kept apart from selectedSubjectId and selectedSubjectName. Callers set each one, because
     * none is derived from another here.
     */
    private String selectedModelId;
    private SubjectSchemaBean selectedSchema;
    private String selectedSubjectName;
    private DatasourceBean selectedDatasource;
    /**
     * Structured query sentence. It stays null until something sets it.
     */
    private QuerySentence resolvedQuery;
    /**
     * Separate from the knowledge input list. Setting one never changes the other.
     */
    private List<KnowledgeBean> matchedKnowledge;
    /**
     * The only collection field with a non-null default, supplied lazily by its getter.
     */
    private List<DisambiguationBean> disambiguation;

    // ===== 意图识别输出 =====
    private List<AIIntentionBean> intentions;
    /**
     * Single type kept beside the intentions list. Nothing here ties it to any entry of that list.
     */
    private IntentionType intentionType;
    /**
     * Opaque query text, stored and returned as is.
     */
    private String dsl;
    private String completedQuery;
    private QuotedInfoDTO quotedInfo;

    // ===== 意图澄清 =====
    private IntentSpec intentSpec;

    // ===== 解析出的图表输出结构 =====
    private List<AIResolvedChartDTO> resolvedCharts;

    // ===== Getters and Setters =====

    public String getUserQuery() {
        return userQuery;
    }

    public void setUserQuery(String userQuery) {
        this.userQuery = userQuery;
    }

    public List<DatasourceBean> getDatasources() {
        return datasources;
    }

    public void setDatasources(List<DatasourceBean> datasources) {
        this.datasources = datasources;
    }

    public List<BusinessRule> getBusinessRules() {
        return businessRules;
    }

    public void setBusinessRules(List<BusinessRule> businessRules) {
        this.businessRules = businessRules;
    }

    public List<SubjectSchemaBean> getSchemas() {
        return schemas;
    }

    public void setSchemas(List<SubjectSchemaBean> schemas) {
        this.schemas = schemas;
    }

    public List<KnowledgeBean> getKnowledge() {
        return knowledge;
    }

    public void setKnowledge(List<KnowledgeBean> knowledge) {
        this.knowledge = knowledge;
    }

    public List<GlossaryItem> getGlossary() {
        return glossary;
    }

    public void setGlossary(List<GlossaryItem> glossary) {
        this.glossary = glossary;
    }

    public ConversationChatSession getConversationSession() {
        return conversationSession;
    }

    public void setConversationSession(ConversationChatSession conversationSession) {
        this.conversationSession = conversationSession;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public UserAuthority getUserAuthority() {
        return userAuthority;
    }

    public void setUserAuthority(UserAuthority userAuthority) {
        this.userAuthority = userAuthority;
    }

    public AIQuotedContentBean getAiQuotedContentBean() {
        return aiQuotedContentBean;
    }

    public void setAiQuotedContentBean(AIQuotedContentBean aiQuotedContentBean) {
        this.aiQuotedContentBean = aiQuotedContentBean;
    }

    public Map<String, Boolean> getFuzzMatchMap() {
        return fuzzMatchMap;
    }

    public void setFuzzMatchMap(Map<String, Boolean> fuzzMatchMap) {
        this.fuzzMatchMap = fuzzMatchMap;
    }

    public String getSelectedSubjectId() {
        return selectedSubjectId;
    }

    public void setSelectedSubjectId(String selectedSubjectId) {
        this.selectedSubjectId = selectedSubjectId;
    }

    public String getSelectedModelId() {
        return selectedModelId;
    }

    public void setSelectedModelId(String selectedModelId) {
        this.selectedModelId = selectedModelId;
    }

    public SubjectSchemaBean getSelectedSchema() {
        return selectedSchema;
    }

    public void setSelectedSchema(SubjectSchemaBean selectedSchema) {
        this.selectedSchema = selectedSchema;
    }

    public String getSelectedSubjectName() {
        return selectedSubjectName;
    }

    public void setSelectedSubjectName(String selectedSubjectName) {
        this.selectedSubjectName = selectedSubjectName;
    }

    public DatasourceBean getSelectedDatasource() {
        return selectedDatasource;
    }

    public void setSelectedDatasource(DatasourceBean selectedDatasource) {
        this.selectedDatasource = selectedDatasource;
    }

    public QuerySentence getResolvedQuery() {
        return resolvedQuery;
    }

    public void setResolvedQuery(QuerySentence resolvedQuery) {
        this.resolvedQuery = resolvedQuery;
    }

    public List<KnowledgeBean> getMatchedKnowledge() {
        return matchedKnowledge;
    }

    public void setMatchedKnowledge(List<KnowledgeBean> matchedKnowledge) {
        this.matchedKnowledge = matchedKnowledge;
    }

    public List<DisambiguationBean> getDisambiguation() {
        // Lazily creates an empty ArrayList so callers can add entries without a null check. The
        // list is then cached, so entries added through the returned reference persist. After
        // setDisambiguation(null), the next call creates a fresh empty list.
        if (this.disambiguation == null) {
            this.disambiguation = new ArrayList<>();
        }
        return disambiguation;
    }

    public void setDisambiguation(List<DisambiguationBean> disambiguation) {
        // Stores the caller's list reference itself. Later changes made through either reference
        // are visible to both.
        this.disambiguation = disambiguation;
    }

    public List<AIIntentionBean> getIntentions() {
        return intentions;
    }

    public void setIntentions(List<AIIntentionBean> intentions) {
        this.intentions = intentions;
    }

    public IntentionType getIntentionType() {
        return intentionType;
    }

    public void setIntentionType(IntentionType intentionType) {
        this.intentionType = intentionType;
    }

    public String getDsl() {
        return dsl;
    }

    public void setDsl(String dsl) {
        this.dsl = dsl;
    }

    public String getCompletedQuery() {
        return completedQuery;
    }

    public void setCompletedQuery(String completedQuery) {
        this.completedQuery = completedQuery;
    }

    public QuotedInfoDTO getQuotedInfo() {
        return quotedInfo;
    }

    public void setQuotedInfo(QuotedInfoDTO quotedInfo) {
        this.quotedInfo = quotedInfo;
    }

    public IntentSpec getIntentSpec() {
        return intentSpec;
    }

    public void setIntentSpec(IntentSpec intentSpec) {
        this.intentSpec = intentSpec;
    }

    public List<AIResolvedChartDTO> getResolvedCharts() {
        // Returns null until set. Unlike getDisambiguation, it does not create a default list.
        return resolvedCharts;
    }

    public void setResolvedCharts(List<AIResolvedChartDTO> resolvedCharts) {
        this.resolvedCharts = resolvedCharts;
    }
}
