package com.solberix.plugin.conversation.model.bi.widget.base;

/**
 * @Description 时间粒度
 **/
public enum DateType {
    //年 月 季度 周
    YEAR, MONTH, QUARTER, WEEK
}
