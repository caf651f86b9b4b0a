package com.fr.decision.authority.session.controller;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.stable.db.session.DAOSession;

/**
 * Host stand-in: the BI platform's ControllerSession, with only the members the plug-in calls. The DAOs
 * of the authority layer's tables over one DB session.
 */
public class ControllerSession {

    private final ExtraPropertyDAO extraPropertyDAO;

    public ControllerSession(DAOSession session) {
        this.extraPropertyDAO = new ExtraPropertyDAO(session);
    }

    public ExtraPropertyDAO getExtraPropertyDAO() {
        return extraPropertyDAO;
    }

    /**
     * A user's extra property row: the user, the property name (e.g. a product type key) and its value.
     */
    public static class ExtraPropertyEntity extends BaseEntity {
        private String userId;
        private String name;
        private String value;

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class ExtraPropertyDAO extends BaseDAO<ExtraPropertyEntity> {
        public ExtraPropertyDAO(DAOSession session) {
            super(session);
        }

        @Override
        protected Class<ExtraPropertyEntity> getEntityClass() {
            return ExtraPropertyEntity.class;
        }
    }
}
