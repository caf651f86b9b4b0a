package com.solberix.plugin.ai.base.model.intent.base;

/**
 * Only two value kinds exist here: numeric and string.
 */
public enum DataType {
    /**
     * 数字类型 NUMBERIC
     */
    NUMBERIC,
    /**
     * 字符串类型 STRING
     */
    STRING;

}
