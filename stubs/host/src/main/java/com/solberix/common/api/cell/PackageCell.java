package com.solberix.common.api.cell;

/**
 * Host stand-in: the BI platform's PackageCell, with only the members the plug-in calls.
 */
public class PackageCell {
}
