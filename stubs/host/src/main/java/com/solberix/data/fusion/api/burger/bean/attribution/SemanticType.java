package com.solberix.data.fusion.api.burger.bean.attribution;

/**
 * Host stand-in: the BI platform's SemanticType, with only the members the plug-in calls.
 */
public enum SemanticType {
}
