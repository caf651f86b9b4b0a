/*
 * Ascending or descending order for attribution result tables.
 */
package com.solberix.plugin.conversation.dto.attribution;

@SuppressWarnings("java:S115")
public enum AttributionSortType {
    //归因排序类型
    ASC, // 升序，递增
    DESC; // 降序，递减
}
