package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.ItemToTagEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for ItemToTagEntity rows, built on the DAOSession passed in.
 */
public class ItemToTagDAO extends BaseDAO<ItemToTagEntity> {

    public ItemToTagDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<ItemToTagEntity> getEntityClass() {
        return ItemToTagEntity.class;
    }
}
