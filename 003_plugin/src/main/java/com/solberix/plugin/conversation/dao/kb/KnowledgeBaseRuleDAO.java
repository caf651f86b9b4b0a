/*
 * Data-access object for KnowledgeBaseRuleEntity, built on the generic BaseDAO parent and the
 * DAOSession passed in.
 */
package com.solberix.plugin.conversation.dao.kb;

import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseRuleEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class KnowledgeBaseRuleDAO extends BaseDAO<KnowledgeBaseRuleEntity> {
    public KnowledgeBaseRuleDAO(DAOSession session) {
        super(session);
    }

    /**
     * Tells the parent which entity type it handles.
     */
    @Override
    protected Class<KnowledgeBaseRuleEntity> getEntityClass() {
        return KnowledgeBaseRuleEntity.class;
    }
}
