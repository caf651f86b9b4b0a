package com.solberix.common.exception.conf.pack;

/**
 * Host stand-in: the BI platform's FinePackageAbsentException, with only the members the plug-in calls.
 */
public class FinePackageAbsentException extends RuntimeException {
}
