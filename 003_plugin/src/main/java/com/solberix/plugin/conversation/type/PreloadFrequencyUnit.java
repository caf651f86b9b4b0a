/*
 * Time units, from hour to month, for a preload frequency.
 */
package com.solberix.plugin.conversation.type;

public enum PreloadFrequencyUnit {
    HOUR,
    DAY,
    WEEK,
    MONTH
}
