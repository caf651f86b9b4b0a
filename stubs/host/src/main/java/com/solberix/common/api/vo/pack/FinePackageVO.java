package com.solberix.common.api.vo.pack;

/**
 * Host stand-in: the BI platform's FinePackageVO, with only the members the plug-in calls.
 */
public class FinePackageVO {
}
