/*
 * Carries one business knowledge item, built either field by field or from a business rule through
 * of.
 */
package com.solberix.plugin.conversation.bean.copilot;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.type.BusinessType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 发给 AI 服务的一条业务知识：规则的 id、业务类型、描述和关键词
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class KnowledgeBean {
    private String id;

    private BusinessType businessType;

    private QuerySentence description;

    private List<String> keywords;

    /**
     * 由业务规则构建，规则的描述作为简单语句
     */
    public static KnowledgeBean of(BusinessRuleBean rule) {
        // Copies the rule's id, type and keywords and wraps its description with
        // createSimpleSentence; the rule must be non-null.
        return new KnowledgeBean(rule.getRuleId(), rule.getBusinessType(),
                QuerySentence.createSimpleSentence(rule.getDescription()), rule.getKeywords());
    }
}
