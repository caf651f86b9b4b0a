/*
 * Names four arithmetic operators: addition, subtraction, multiplication and division.
 */
package com.solberix.plugin.conversation.model.intent.base;

public enum OperatorType {
    ADD,
    SUB,
    MUL,
    DIV
}
