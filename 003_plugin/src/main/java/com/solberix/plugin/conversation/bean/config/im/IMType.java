/*
 * IM platforms supported; each one chooses its own parameter class.
 */
package com.solberix.plugin.conversation.bean.config.im;

public enum IMType {
    WE_COM,
    DING_TALK,
    FEI_SHU,
    TELEGRAM,
}
