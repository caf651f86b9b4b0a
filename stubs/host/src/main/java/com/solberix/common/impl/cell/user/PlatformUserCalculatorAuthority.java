package com.solberix.common.impl.cell.user;

/**
 * Host stand-in: the BI platform's PlatformUserCalculatorAuthority, with only the members the plug-in calls.
 */
public class PlatformUserCalculatorAuthority {
}
