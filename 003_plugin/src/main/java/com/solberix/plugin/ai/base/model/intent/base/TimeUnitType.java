/*
 * Eight date granularities, from YEAR down to SECOND, that DateGroupingFormatter labels.
 */
package com.solberix.plugin.ai.base.model.intent.base;

public enum TimeUnitType {
    YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND
}
