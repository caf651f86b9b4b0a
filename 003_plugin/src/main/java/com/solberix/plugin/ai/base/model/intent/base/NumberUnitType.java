/*
 * Lists number magnitude units from NONE up to HUNDRED_MILLION.
 */
package com.solberix.plugin.ai.base.model.intent.base;

/**
 * 数字单位
 */
public enum NumberUnitType {
    NONE,
    HUNDRED,
    THOUSAND,
    TEN_THOUSAND,
    HUNDRED_THOUSAND,
    MILLION,
    TEN_MILLION,
    HUNDRED_MILLION;

    /**
     * Only levels 6, 4, 3 and 2 map to a unit; every other level, including 0 and 1, yields null
     * rather than NONE, so callers must check.
     */
    public static NumberUnitType parse(int numLevel) {
        switch (numLevel) {
            case 6:
                return THOUSAND;
            case 4:
                return HUNDRED_MILLION;
            case 3:
                return MILLION;
            case 2:
                return TEN_THOUSAND;
            default:
                return null;
        }
    }
}
