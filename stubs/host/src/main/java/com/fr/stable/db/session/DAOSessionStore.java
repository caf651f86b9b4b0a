package com.fr.stable.db.session;

import com.fr.stable.db.transaction.TransactionProvider;

/**
 * Host stand-in: the BI platform's DAOSessionStore, explicit session and transaction control over a
 * DAOSession: writes between beginTransaction and rollbackTransaction are undone; closing a
 * session undoes what was not committed.
 */
public class DAOSessionStore implements TransactionProvider {

    private final DAOSession session;

    private final ThreadLocal<int[]> openTransactions = ThreadLocal.withInitial(() -> new int[1]);

    public DAOSessionStore(DAOSession session) {
        this.session = session;
    }

    public DAOSession getSession() {
        return session;
    }

    public void openSession() {
    }

    @Override
    public void beginTransaction() {
        session.begin();
        openTransactions.get()[0]++;
    }

    @Override
    public void commitTransaction() {
        if (openTransactions.get()[0] > 0) {
            openTransactions.get()[0]--;
            session.commit();
        }
    }

    @Override
    public void rollbackTransaction() {
        if (openTransactions.get()[0] > 0) {
            openTransactions.get()[0]--;
            session.rollback();
        }
    }

    public void closeSession() {
        while (openTransactions.get()[0] > 0) {
            rollbackTransaction();
        }
    }
}
