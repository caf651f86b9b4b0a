/*
 * How CombineFilter joins its left and right filters.
 */
package com.solberix.plugin.ai.base.model.bi.basic.filter;

public enum CombineType {
    AND,
    OR
}
