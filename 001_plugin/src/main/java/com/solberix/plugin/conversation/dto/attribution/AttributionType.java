/*
 * Three attribution kinds: single date, fluctuation and single dimension.
 */
package com.solberix.plugin.conversation.dto.attribution;

public enum AttributionType {

    SINGLE_DATE, FLUCTUATION, SINGLE_DIMENSION
}
