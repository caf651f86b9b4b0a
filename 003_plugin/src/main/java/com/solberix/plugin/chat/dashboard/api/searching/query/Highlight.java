/*
 * Locates one matched value inside a widget by widget name, field and value, with a match score.
 */
package com.solberix.plugin.chat.dashboard.api.searching.query;

public interface Highlight {
    /**
     * 组件名称
     *
     * @return
     */
    String getWidgetName();

    /**
     * 字段名称
     *
     * @return
     */
    String getField();

    /**
     * 字段值
     *
     * @return
     */
    String getValue();

    Double getScore();

}
