package com.solberix.common.api.vo.model.business;

/**
 * Host stand-in: the BI platform's BusinessModelItemIdsVO, with only the members the plug-in calls.
 */
public class BusinessModelItemIdsVO {
}
