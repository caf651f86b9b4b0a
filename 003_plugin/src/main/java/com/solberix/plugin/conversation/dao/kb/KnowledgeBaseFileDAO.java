/*
 * Data-access object for KnowledgeBaseFileEntity, built on the generic BaseDAO parent and the
 * DAOSession passed in.
 */
package com.solberix.plugin.conversation.dao.kb;

import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseFileEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class KnowledgeBaseFileDAO extends BaseDAO<KnowledgeBaseFileEntity> {
    public KnowledgeBaseFileDAO(DAOSession session) {
        super(session);
    }

    /**
     * Tells the parent which entity type it handles.
     */
    @Override
    protected Class<KnowledgeBaseFileEntity> getEntityClass() {
        return KnowledgeBaseFileEntity.class;
    }
}
