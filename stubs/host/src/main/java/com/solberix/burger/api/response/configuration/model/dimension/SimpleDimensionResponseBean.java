package com.solberix.burger.api.response.configuration.model.dimension;

/**
 * Host stand-in: the BI platform's SimpleDimensionResponseBean, with only the members the plug-in calls.
 */
public class SimpleDimensionResponseBean {
}
