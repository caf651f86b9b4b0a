package com.fr.stable.db.dao;

/**
 * Host stand-in: the BI platform's DAOProvider: pairs an entity class with the DAO class that
 * stores it. A DB access provider's registerDAO lists them; the host builds the DAOs.
 */
public interface DAOProvider<T> {

    Class<T> getEntityClass();

    Class<? extends BaseDAO> getDAOClass();
}
