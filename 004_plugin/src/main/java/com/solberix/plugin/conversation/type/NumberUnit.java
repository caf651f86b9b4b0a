/*
 * Scale units for numbers, from none up to a hundred million.
 */
package com.solberix.plugin.conversation.type;

public enum NumberUnit {
    NONE,

    HUNDRED,
    THOUSAND,
    TEN_THOUSAND,
    HUNDRED_THOUSAND,
    MILLION,
    TEN_MILLION,
    HUNDRED_MILLION;

    public static NumberUnit getNumberUnit(String unit) {
        // Matches names regardless of case, so "million" gives MILLION; an unknown name throws.
        return NumberUnit.valueOf(unit.toUpperCase());
    }
}
