package com.fr.stable.db.accessor;

import com.fr.stable.db.action.DBAction;

/**
 * Host stand-in: the BI platform's DBAccessor, handed to a plug-in's DB access provider: runs
 * actions over the DAOs it registered. A DML action is one transaction: when it throws, its writes
 * are undone. host.MemoryDBAccessor is the implementation.
 */
public interface DBAccessor {

    <T> T runQueryAction(DBAction<T> action) throws Exception;

    <T> T runDMLAction(DBAction<T> action) throws Exception;
}
