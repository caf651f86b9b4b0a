package com.solberix.data.fusion.api.burger.bean.attribution;

/**
 * Host stand-in: the BI platform's AttributionOperationInfoBean, with only the members the plug-in calls.
 */
public class AttributionOperationInfoBean {
}
