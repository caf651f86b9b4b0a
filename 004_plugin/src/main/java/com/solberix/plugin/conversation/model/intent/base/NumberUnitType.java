/*
 * Lists magnitude units, declared from none up to hundred million.
 */
package com.solberix.plugin.conversation.model.intent.base;

public enum NumberUnitType {
    NONE,
    HUNDRED,
    THOUSAND,
    TEN_THOUSAND,
    HUNDRED_THOUSAND,
    MILLION,
    TEN_MILLION,
    HUNDRED_MILLION
}
