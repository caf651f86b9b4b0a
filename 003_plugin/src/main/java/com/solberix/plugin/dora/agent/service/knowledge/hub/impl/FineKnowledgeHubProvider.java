/*
 * Implements the provider contract by passing each call straight to one of three knowledge-base
 * services, with no caching, checks or conversion of beans. Space calls go to the knowledge base
 * service, rule calls go to the rule service, and file calls go to the file service. So the
 * provider's "space" is that service's knowledge base. Each instance fetches the three services
 * from ConversationContext once, when it is constructed, and reuses them for every call.
 */
package com.solberix.plugin.dora.agent.service.knowledge.hub.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.KnowledegeBaseRuleBean;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseFileBean;
import com.solberix.plugin.dora.agent.service.knowledge.KnowledgeBaseFileService;
import com.solberix.plugin.dora.agent.service.knowledge.KnowledgeBaseRuleService;
import com.solberix.plugin.dora.agent.service.knowledge.KnowledgeBaseService;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubProvider;

import java.util.List;

@AutoBind
public class FineKnowledgeHubProvider implements KnowledgeHubProvider {
    /**
     * Looked up in a field initializer, so ConversationContext must be able to supply this bean
     * when the provider is constructed; the same holds for the two fields below.
     */
    private final KnowledgeBaseService knowledgeBaseService =
            ConversationContext.getBean(KnowledgeBaseService.class);

    private final KnowledgeBaseRuleService knowledgeBaseRuleService =
            ConversationContext.getBean(KnowledgeBaseRuleService.class);

    private final KnowledgeBaseFileService knowledgeBaseFileService =
            ConversationContext.getBean(KnowledgeBaseFileService.class);

    @Override
    public List<KnowledgeBaseBean> getAllSpaces() {
        return knowledgeBaseService.getAllKnowledgeBases();
    }

    @Override
    public KnowledgeBaseBean getSpace(String id) {
        return knowledgeBaseService.getKnowledgeBaseById(id);
    }

    @Override
    public void saveSpace(KnowledgeBaseBean bean) {
        knowledgeBaseService.saveKnowledgeBase(bean);
    }

    @Override
    public void removeSpace(String id) {
        // Only the id is passed on; this method does not itself remove the space's rules or files.
        knowledgeBaseService.removeKnowledgeBase(id);
    }

    @Override
    public List<KnowledegeBaseRuleBean> getRules(String spaceId) {
        return knowledgeBaseRuleService.getRulesByKnowledgeBaseId(spaceId);
    }

    @Override
    public void saveRule(KnowledegeBaseRuleBean bean) {
        knowledgeBaseRuleService.saveRule(bean);
    }

    @Override
    public void removeRule(String ruleId) {
        knowledgeBaseRuleService.removeRule(ruleId);
    }

    @Override
    public List<KnowledgeBaseFileBean> getFiles(String spaceId) {
        // Returns the list from the file service for this space id unchanged, so an unknown id
        // behaves exactly as it does in that service.
        return knowledgeBaseFileService.getFilesByKnowledgeBaseId(spaceId);
    }

    @Override
    public void saveFile(KnowledgeBaseFileBean bean) {
        knowledgeBaseFileService.saveFile(bean);
    }

    @Override
    public void removeFile(String fileId) {
        knowledgeBaseFileService.removeFile(fileId);
    }
}
