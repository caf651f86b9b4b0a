package com.solberix.common.api.vo.model;

/**
 * Host stand-in: the BI platform's FieldCollectionBIBusinessModelVO, with only the members the plug-in calls.
 */
public class FieldCollectionBIBusinessModelVO {
}
