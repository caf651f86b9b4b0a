package com.solberix.common.impl.helper.bean;

/**
 * Host stand-in: the BI platform's VOToBeanConverter, with only the members the plug-in calls.
 */
public class VOToBeanConverter {
}
