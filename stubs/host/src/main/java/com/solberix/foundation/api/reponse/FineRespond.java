package com.solberix.foundation.api.reponse;

/**
 * Host stand-in: the BI platform's FineRespond, with only the members the plug-in calls.
 */
public class FineRespond {
    private final boolean success;

    private FineRespond(boolean success) {
        this.success = success;
    }

    public static FineRespond success() {
        return new FineRespond(true);
    }

    public static FineRespond fail() {
        return new FineRespond(false);
    }

    public boolean isSuccess() {
        return success;
    }
}
