package com.solberix.common.api.record.dashboard;

import java.util.concurrent.Callable;

/**
 * Host stand-in: the BI platform's DashboardRecorders, with only the members the plug-in calls.
 */
public class DashboardRecorders {

    /**
     * Runs the action at the given record point and returns its result; the stand-in records nothing.
     */
    public static <T> T withRecord(DashboardRecordPoints point, Callable<T> action) throws Exception {
        return action.call();
    }
}
