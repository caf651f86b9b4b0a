/*
 * Contract for knowledge-base rules: list them per knowledge base, look one up by id, save it,
 * remove it, and switch its enabled state.
 */
package com.solberix.plugin.dora.agent.service.knowledge;

import com.solberix.plugin.dora.agent.bean.KnowledegeBaseRuleBean;

import java.util.List;

public interface KnowledgeBaseRuleService {

    List<KnowledegeBaseRuleBean> getRulesByKnowledgeBaseId(String knowledgeBaseId);

    void saveRule(KnowledegeBaseRuleBean rule);

    void removeRule(String ruleId);

    void toggleRuleStatus(String ruleId, boolean enabled);

    KnowledegeBaseRuleBean getRuleById(String ruleId);
}
