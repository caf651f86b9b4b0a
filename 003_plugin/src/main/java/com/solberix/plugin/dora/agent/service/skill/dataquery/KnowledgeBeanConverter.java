/*
 * Converts a knowledge base rule into a KnowledgeBean. The rule's id is copied, its rule type is
 * mapped to a business type, and its instruction is wrapped as a simple query sentence. The
 * keywords list is always set to empty.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.dora.agent.bean.KnowledegeBaseRuleBean;
import com.solberix.plugin.dora.agent.bean.enums.BusinessRuleType;

import java.util.Collections;

/**
 * KnowledegeBaseRuleBean to KnowledgeBean Conversion Tool.
 *
 */
public final class KnowledgeBeanConverter {

    private KnowledgeBeanConverter() {
    }

    /**
     * The rule must not be null, because it is dereferenced right away.
     */
    public static KnowledgeBean toKnowledgeBean(KnowledegeBaseRuleBean rule) {
        KnowledgeBean bean = new KnowledgeBean();
        bean.setId(rule.getId());
        bean.setBusinessType(mapBusinessType(rule.getType()));
        bean.setDescription(QuerySentence.createSimpleSentence(
                rule.getInstruction() != null ? rule.getInstruction() : ""));
        bean.setKeywords(Collections.emptyList());
        return bean;
    }

    private static BusinessType mapBusinessType(BusinessRuleType type) {
        // A rule with no type is treated as a general business rule.
        if (type == null) {
            return BusinessType.BUSINESS;
        }
        switch (type) {
            case FIELD:
                return BusinessType.FIELD;
            case FILTER:
                return BusinessType.FILTER;
            // A SUBJECT rule maps to the table-subject business type.
            case SUBJECT:
                return BusinessType.TABLE_SUBJECT;
            // Any other rule type falls back to BUSINESS.
            default:
                return BusinessType.BUSINESS;
        }
    }
}
