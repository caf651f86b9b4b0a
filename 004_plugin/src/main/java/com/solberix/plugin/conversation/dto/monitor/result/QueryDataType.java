/*
 * Names four kinds of query data: date, number, string and boolean.
 */
package com.solberix.plugin.conversation.dto.monitor.result;

public enum QueryDataType {
    /**
     * date
     */
    DATE,
    /**
     *number
     */
    NUMBER,
    /**
     *string
     */
    STRING,
    /**
     *boolean
     */
    BOOLEAN
}
