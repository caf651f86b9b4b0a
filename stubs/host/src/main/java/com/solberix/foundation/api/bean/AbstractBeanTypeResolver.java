package com.solberix.foundation.api.bean;

/**
 * Host stand-in: the BI platform's AbstractBeanTypeResolver, with only the members the plug-in calls.
 */
public class AbstractBeanTypeResolver {
}
