package com.fr.transaction;

/**
 * Host stand-in: the BI platform's WorkerAdaptor, the work of a configuration transaction on the
 * configuration classes it names; Configurations.update runs it.
 */
public abstract class WorkerAdaptor {

    private final Class<?>[] targets;

    public WorkerAdaptor(Class<?>... targets) {
        this.targets = targets;
    }

    public abstract void run();

    public Class<?>[] targets() {
        return targets.clone();
    }
}
