package com.solberix.plugin.chat.dashboard.bean.report.generate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 报告筛选条件设置对象
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FilterCondition {
    /**筛选条件名称*/
    private String conditionName;

    /**字符型、非数值型 筛选值*/
    private List<String>  normalValue;

    /** 数值型 是否为区间筛选*/
    private boolean range;

    /**数值型  筛选值 */
    private List<String> rangeValue;
}
