package com.fr.stable.db.dao;

/**
 * Host stand-in: the BI platform's DAOContext, handed to a query or DML action: gives the DAOs of
 * the action's session.
 */
public interface DAOContext {

    <T extends BaseDAO> T getDAO(Class<T> daoClass);
}
