/*
 * Index kinds for words: default, prefix, suffix, both, or inverted.
 */
package com.solberix.plugin.conversation.type;

public enum WordIndexType {
    DEFAULT,
    PREFIX,
    SUFFIX,
    PREFIX_SUFFIX,
    INVERTED_INDEX
}
