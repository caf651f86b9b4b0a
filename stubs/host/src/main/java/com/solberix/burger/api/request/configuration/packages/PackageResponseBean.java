package com.solberix.burger.api.request.configuration.packages;

/**
 * Host stand-in: the BI platform's PackageResponseBean, with only the members the plug-in calls.
 */
public class PackageResponseBean {
}
