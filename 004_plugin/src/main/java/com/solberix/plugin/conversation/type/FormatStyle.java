/*
 * Number format choices: automatic, percentage or plain digits.
 */
package com.solberix.plugin.conversation.type;

public enum FormatStyle {
    /**
     * 自动
     */
    AUTO,

    /**
     * 百分比
     */
    PERCENTAGE,
    /**
     * 数字
     */
    DIGIT
}
