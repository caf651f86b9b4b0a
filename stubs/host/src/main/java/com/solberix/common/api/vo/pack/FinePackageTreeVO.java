package com.solberix.common.api.vo.pack;

/**
 * Host stand-in: the BI platform's FinePackageTreeVO, with only the members the plug-in calls.
 */
public class FinePackageTreeVO {
}
