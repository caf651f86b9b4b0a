/*
 * Number units from none up to a hundred million, each holding a locale key; NONE has an empty
 * key, and getNumberUnit parses a unit name by upper-casing it.
 */
package com.solberix.plugin.conversation.type;

public enum NumberUnit {
    NONE(""),
    HUNDRED("Fine-Plugin-ChatBI_NumberUnit_Hundred"),
    THOUSAND("Fine-Plugin-ChatBI_NumberUnit_Thousand"),
    TEN_THOUSAND("Fine-Plugin-ChatBI_NumberUnit_TenThousand"),
    HUNDRED_THOUSAND("Fine-Plugin-ChatBI_NumberUnit_HundredThousand"),
    MILLION("Fine-Plugin-ChatBI_NumberUnit_Million"),
    TEN_MILLION("Fine-Plugin-ChatBI_NumberUnit_TenMillion"),
    HUNDRED_MILLION("Fine-Plugin-ChatBI_NumberUnit_HundredMillion");

    private final String localKey;

    NumberUnit(String key) {
        this.localKey = key;
    }

    public static NumberUnit getNumberUnit(String unit) {
        // For example "million" gives MILLION; a null argument throws NullPointerException and an
        // unknown name throws IllegalArgumentException from valueOf.
        return NumberUnit.valueOf(unit.toUpperCase());
    }

    public String getLocalKey() {
        return localKey;
    }
}
