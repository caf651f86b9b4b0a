/*
 * Lists five time granularities, declared from year down to day.
 */
package com.solberix.plugin.conversation.model.intent.base;

public enum TimeUnitType {
    YEAR, QUARTER, MONTH, WEEK, DAY
}
