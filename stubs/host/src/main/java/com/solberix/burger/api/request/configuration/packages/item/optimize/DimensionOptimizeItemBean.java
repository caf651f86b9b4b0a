package com.solberix.burger.api.request.configuration.packages.item.optimize;

import com.solberix.burger.api.request.configuration.packages.item.PackageItemBean;

/**
 * Host stand-in: the BI platform's DimensionOptimizeItemBean, with only the members the plug-in calls.
 */
public class DimensionOptimizeItemBean extends PackageItemBean {
}
