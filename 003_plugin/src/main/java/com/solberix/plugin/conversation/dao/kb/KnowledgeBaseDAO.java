/*
 * Data-access object for KnowledgeBaseEntity, built on the generic BaseDAO parent and the
 * DAOSession passed in.
 */
package com.solberix.plugin.conversation.dao.kb;

import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class KnowledgeBaseDAO extends BaseDAO<KnowledgeBaseEntity> {
    public KnowledgeBaseDAO(DAOSession session) {
        super(session);
    }

    /**
     * Tells the parent which entity type it handles.
     */
    @Override
    protected Class<KnowledgeBaseEntity> getEntityClass() {
        return KnowledgeBaseEntity.class;
    }
}
