package com.solberix.burger.api.request.configuration.packages.item.optimize;

import com.solberix.burger.api.request.configuration.packages.item.PackageItemBean;

/**
 * Host stand-in: the BI platform's IndexOptimizeItemBean, with only the members the plug-in calls.
 */
public class IndexOptimizeItemBean extends PackageItemBean {
}
