package com.fr.stable.db.transaction;

/**
 * Host stand-in: the BI platform's TransactionProvider, explicit transaction control.
 */
public interface TransactionProvider {

    void beginTransaction();

    void commitTransaction();

    void rollbackTransaction();
}
