package com.fr.stable.db.action;

import com.fr.stable.db.dao.DAOContext;

/**
 * Host stand-in: the BI platform's DBAction, the work a DBAccessor runs as a query or DML action.
 */
@FunctionalInterface
public interface DBAction<T> {

    T run(DAOContext context) throws Exception;
}
