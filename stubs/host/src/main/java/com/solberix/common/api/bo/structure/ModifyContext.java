package com.solberix.common.api.bo.structure;

/**
 * Host stand-in: the BI platform's ModifyContext, with only the members the plug-in calls.
 */
public class ModifyContext {
}
