/*
 * Pairs a DC and a non-DC implementation; getBean(true) returns the DC one.
 */
package com.solberix.plugin.conversation.context;

public interface DCBeanCombination<T> {
    T getNonDCBean();

    T getDCBean();

    default T getBean(boolean isDC) {
        if (isDC) {
            return getDCBean();
        }
        return getNonDCBean();
    }
}
