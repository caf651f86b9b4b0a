/*
 * CRUD contract for knowledge bases: list all of them, look one up by id, save one, and remove one
 * by id.
 */
package com.solberix.plugin.dora.agent.service.knowledge;

import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;

import java.util.List;

public interface KnowledgeBaseService {

    List<KnowledgeBaseBean> getAllKnowledgeBases();

    void saveKnowledgeBase(KnowledgeBaseBean knowledgeBase);

    void removeKnowledgeBase(String id);

    KnowledgeBaseBean getKnowledgeBaseById(String id);
}
