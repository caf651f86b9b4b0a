package com.solberix.common.api.authority;

/**
 * Host stand-in: the BI platform's EmptyColRowAuthorityCalculator, with only the members the plug-in calls.
 */
public class EmptyColRowAuthorityCalculator implements ColRowAuthorityCalculator {

    private static final EmptyColRowAuthorityCalculator NULL = new EmptyColRowAuthorityCalculator();

    /**
     * The calculator that restricts no row and no column.
     */
    public static EmptyColRowAuthorityCalculator createNull() {
        return NULL;
    }
}
