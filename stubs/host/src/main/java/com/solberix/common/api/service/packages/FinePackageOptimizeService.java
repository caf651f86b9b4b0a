package com.solberix.common.api.service.packages;

/**
 * Host stand-in: the BI platform's FinePackageOptimizeService, with only the members the plug-in calls.
 */
public class FinePackageOptimizeService {
}
