package com.fr.transaction;

/**
 * Host stand-in: the BI platform's Configurations: runs a configuration transaction. Transactions
 * run one at a time; the worker's writes to the in-memory holders take effect as it makes them.
 * Returns true once the worker ran; an exception of the worker reaches the caller.
 */
public class Configurations {

    private static final Object LOCK = new Object();

    public static boolean update(WorkerAdaptor worker) {
        synchronized (LOCK) {
            worker.run();
        }
        return true;
    }
}
