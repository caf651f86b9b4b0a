package com.fr.regist;

/**
 * Host stand-in: the BI platform's FRCoreContext, with only the members the plug-in calls.
 */
public class FRCoreContext {
}
