/*
 * Distinguishes two data kinds, a numeric one and a string one.
 */
package com.solberix.plugin.conversation.model.intent.base;

public enum DataType {
    NUMBERIC,
    STRING
}
