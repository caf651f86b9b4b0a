package com.solberix.impl.criterion.projection.disaggregate;

/**
 * Host stand-in: the BI platform's FieldProjection, with only the members the plug-in calls.
 */
public class FieldProjection {
}
