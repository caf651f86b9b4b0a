/*
 * Lists chart kinds, each bound to a fixed integer code from 0 to 5.
 */
package com.solberix.plugin.conversation.model.bi.widget.type;

public enum ChartType {
    COLUMN(0),
    PIE(1),
    LINE(2),
    GROUP(3),
    SCATTER(4),
    BAR(5);
    int type;
    ChartType(int type){
        this.type = type;
    }
}
