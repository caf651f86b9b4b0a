/*
 * Gives data access for ImBotBindingEntity by tying the generic BaseDAO to that entity type over
 * the DAOSession the caller supplies.
 */
package com.solberix.plugin.dora.im.dao;

import com.solberix.plugin.dora.im.entity.ImBotBindingEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class ImBotBindingDAO extends BaseDAO<ImBotBindingEntity> {

    public ImBotBindingDAO(DAOSession session) {
        super(session);
    }

    /**
     * Names the entity class that BaseDAO works with.
     */
    @Override
    protected Class<ImBotBindingEntity> getEntityClass() {
        return ImBotBindingEntity.class;
    }
}
