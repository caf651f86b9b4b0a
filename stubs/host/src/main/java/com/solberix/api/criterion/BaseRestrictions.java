package com.solberix.api.criterion;

/**
 * Host stand-in: the BI platform's BaseRestrictions, with only the members the plug-in calls.
 */
public class BaseRestrictions {
    private final int limit;

    private BaseRestrictions(int limit) {
        this.limit = limit;
    }

    /**
     * A row limit.
     */
    public static BaseRestrictions limit(int limit) {
        return new BaseRestrictions(limit);
    }

    public int getLimit() {
        return limit;
    }
}
