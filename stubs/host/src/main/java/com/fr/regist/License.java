package com.fr.regist;

/**
 * Host stand-in: the platform's registered licence. No licence is registered with this stand-in:
 * it reports itself unregistered (on trial) and out of time, with no deadline.
 */
public class License {

    public boolean isOnTrial() {
        return true;
    }

    public boolean isOvertime() {
        return true;
    }

    /**
     * The licence's end as epoch milliseconds; 0 when there is none.
     */
    public long deadline() {
        return 0L;
    }
}
