/*
 * Mutable per-request state for a data-query step, grouped as request inputs (query text,
 * candidate datasources, schemas, knowledge, business rules, session, locale, authority), then the
 * chosen subject, schema, model and datasource, then resolution results, then intention and DSL
 * output, then retry decisions. Lombok supplies the accessors, and the two list getters written
 * here replace the generated ones so those lists are never handed out as null.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery;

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
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lombok generates getters, setters, equals, hashCode and toString here; by default those three
 * call the getters, so printing or comparing an instance creates the two lazily initialised lists
 * below.
 */
@Data
public class DataQueryContext {
    private boolean autoDisambiguate;
    private String userQuery;
    private String originalUserQuery;
    private List<DatasourceBean> datasources;
    private List<SubjectSchemaBean> schemas;
    private List<KnowledgeBean> knowledge;
    private List<BusinessRule> businessRules;
    private List<String> knowledgeSpaceIds;
    private ConversationChatSession conversationSession;
    private Locale locale;
    private UserAuthority userAuthority;
    private AIQuotedContentBean aiQuotedContentBean;

    private String selectedSubjectId;
    private String selectedSubjectName;
    private String subjectSelectReason;
    private SubjectSchemaBean selectedSchema;
    private String selectedModelId;
    private DatasourceBean selectedDatasource;

    private QuerySentence resolvedQuery;
    private List<KnowledgeBean> matchedKnowledge;
    private List<DisambiguationBean> disambiguation;
    private Map<String, String> disambiguationReasons;
    private Map<String, Boolean> fuzzMatchMap;
    private List<Map<String, Object>> preResolvedChoices;

    private IntentionType intentionType;
    private String dsl;
    private List<AIIntentionBean> intentions;
    private String completedQuery;
    private QuotedInfoDTO quotedInfo;
    private List<AIResolvedChartDTO> resolvedCharts;

    private List<RetryDecision> retryHistory;

    /**
     * The new empty list is stored in the field, so callers can add to it directly and later reads
     * see the same entries; setting null makes the next read start a fresh list.
     */
    public List<DisambiguationBean> getDisambiguation() {
        if (disambiguation == null) {
            disambiguation = new ArrayList<>();
        }
        return disambiguation;
    }

    /**
     * Same lazy rule as above: the first read creates and keeps an empty list, so retry entries
     * can be appended without a null check.
     */
    public List<RetryDecision> getRetryHistory() {
        if (retryHistory == null) {
            retryHistory = new ArrayList<>();
        }
        return retryHistory;
    }
}
