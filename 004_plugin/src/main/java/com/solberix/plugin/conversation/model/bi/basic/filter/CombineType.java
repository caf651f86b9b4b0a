/*
 * The two ways a CombineFilter joins its left and right filters.
 */
package com.solberix.plugin.conversation.model.bi.basic.filter;

public enum CombineType {
    AND, OR;
}
