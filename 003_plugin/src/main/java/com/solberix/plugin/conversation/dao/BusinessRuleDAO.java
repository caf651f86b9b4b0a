package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.BusinessRuleEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for BusinessRuleEntity rows, built on the DAOSession passed in.
 */
public class BusinessRuleDAO extends BaseDAO<BusinessRuleEntity> {

    public BusinessRuleDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<BusinessRuleEntity> getEntityClass() {
        return BusinessRuleEntity.class;
    }
}
