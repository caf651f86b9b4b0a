/*
 * Ties BaseDAO to PreloadFieldConfigEntity; the constructor passes its DAOSession to the base, and
 * getEntityClass tells the base which entity class to use.
 */
package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.PreloadFieldConfigEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for PreloadFieldConfigEntity rows, built on the DAOSession passed in.
 */
public class PreloadFieldConfigDAO extends BaseDAO<PreloadFieldConfigEntity> {

    public PreloadFieldConfigDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<PreloadFieldConfigEntity> getEntityClass() {
        return PreloadFieldConfigEntity.class;
    }
}
