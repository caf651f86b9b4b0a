/*
 * Declares the storage contract for knowledge spaces and the rules and files that belong to them,
 * with list, get, save and remove operations for each. Rules and files are listed by the id of
 * their space, saved as whole beans and removed by their own id.
 */
package com.solberix.plugin.dora.agent.service.knowledge.hub;

import com.solberix.plugin.dora.agent.bean.KnowledegeBaseRuleBean;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseFileBean;

import java.util.List;

public interface KnowledgeHubProvider {
    List<KnowledgeBaseBean> getAllSpaces();

    KnowledgeBaseBean getSpace(String id);

    void saveSpace(KnowledgeBaseBean bean);

    void removeSpace(String id);

    List<KnowledegeBaseRuleBean> getRules(String spaceId);

    void saveRule(KnowledegeBaseRuleBean bean);

    void removeRule(String ruleId);

    List<KnowledgeBaseFileBean> getFiles(String spaceId);

    void saveFile(KnowledgeBaseFileBean bean);

    void removeFile(String fileId);
}
