/*
 * Builds a SubjectLoadBean from a MetricSet AI schema and hands it to the AIConnector for one chat
 * session under AIFunction.CONVERSATION. Table aliases come from ConversationConfigService under
 * the fixed subject ID "DORA_METRIC_SET_SUBJECT_ID", and their dimension-enum aliases are
 * flattened into the bean. Custom words, params and the fuzzy and case-sensitive field maps are
 * set empty, while global customer word aliases go to the connector as a separate argument.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

import com.solberix.plugin.ai.base.schema.SubjectLoadBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Loads a MetricSet AI schema into a plugin chat session.
 */
@AutoBind
@Conditional(MetricSetCondition.class)
public class MetricSetSessionAISchemaLoader {

    private final AIConnector aiConnector;
    private final ConversationConfigService conversationConfigService;

    public MetricSetSessionAISchemaLoader() {
        // Pulls both dependencies from ConversationContext; the package-private constructor below
        // takes them directly and does not check them for null.
        this(ConversationContext.getBean(AIConnector.class),
                ConversationContext.getBean(ConversationConfigService.class));
    }

    MetricSetSessionAISchemaLoader(AIConnector aiConnector,
                                   ConversationConfigService conversationConfigService) {
        this.aiConnector = aiConnector;
        this.conversationConfigService = conversationConfigService;
    }

    /**
     * Load AI schema into the plugin session.
     *
     * @param schemaBean MetricSet AI schema
     * @param chatSessionId chat session identifier (required)
     */
    public void load(SubjectSchemaBean schemaBean, String chatSessionId) {
        if (schemaBean == null) {
            throw new IllegalArgumentException("MetricSet session schema is required");
        }
        // A whitespace-only session ID is rejected the same way as null.
        if (chatSessionId == null || chatSessionId.trim().isEmpty()) {
            throw new IllegalArgumentException("AI chat session ID is required");
        }
        // The same constant is treated as a subject reference by
        // MetricSetSourceStrategy.isSubjectRef, so the two must stay equal for restored contexts
        // to match.
        List<TableAliasesDTO> tableAliases = conversationConfigService.getTableAliasesWithoutName(
                "DORA_METRIC_SET_SUBJECT_ID", schemaBean);
        // A null alias list is treated as empty, so the bean never holds null for table aliases.
        if (tableAliases == null) {
            tableAliases = Collections.emptyList();
        }
        SubjectLoadBean subjectLoadBean = new SubjectLoadBean();
        subjectLoadBean.setSubjectSchemaBean(schemaBean);
        subjectLoadBean.setTableAliasesDTOList(tableAliases);
        subjectLoadBean.setCustomWordsAliasesDTOList(Collections.emptyList());
        subjectLoadBean.setDimensionEnumAliasesDTOList(flattenDimensionEnumAliases(tableAliases));
        subjectLoadBean.setParamDTOList(Collections.emptyList());
        subjectLoadBean.setFieldFuzzyMap(Collections.emptyMap());
        subjectLoadBean.setCaseSensitiveFieldMap(Collections.emptyMap());
        aiConnector.load(subjectLoadBean, conversationConfigService.getGlobalCustomerWordsAliases(),
                chatSessionId, AIFunction.CONVERSATION);
    }

    /**
     * Concatenates each table's dimension-enum aliases in table order, skipping null tables and
     * tables without aliases. Tables [T1 with e1, e2; null; T2 with none] give [e1, e2].
     */
    private List<DimensionEnumAliasesDTO> flattenDimensionEnumAliases(List<TableAliasesDTO> tableAliases) {
        if (CollectionUtils.isEmpty(tableAliases)) {
            return Collections.emptyList();
        }
        return tableAliases.stream()
                .filter(table -> table != null && CollectionUtils.isNotEmpty(table.getDimensionEnumAliases()))
                .flatMap(table -> table.getDimensionEnumAliases().stream())
                .collect(Collectors.toList());
    }
}
