/*
 * Enumerates six chart kinds, each holding a fixed integer code from 0 to 5 in its package-visible
 * type field.
 */
package com.solberix.plugin.ai.base.model.bi.widget.type;

public enum ChartType {

    /**
     * 柱状图
     */
    COLUMN(0),

    /**
     * 饼图
     */
    PIE(1),

    /**
     * 折线图
     */
    LINE(2),

    /**
     * 分组图
     */
    GROUP(3),

    /**
     * 散点图
     */
    SCATTER(4),

    /**
     * 条形图
     */
    BAR(5);

    ChartType(int type) {
        this.type = type;
    }


    int type;

}
