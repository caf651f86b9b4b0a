/*
 * Column filter of a saved monitor query template, built from a request DTO by fromDTO and
 * duplicated by clone. Both copy the column name, operator and value field by field, without
 * validating the operator against the value's shape.
 */
package com.solberix.plugin.conversation.bean.monitor.query;

import com.solberix.plugin.conversation.dto.monitor.query.FilterOperatorType;
import com.solberix.plugin.conversation.dto.monitor.query.MonitorQueryFilterDTO;
import lombok.Data;

/**
 * 查询模板的列过滤条件
 */
@Data
public class MonitorQueryColumnFilterBean implements MonitorQueryBean, Cloneable {
    /**
     * 过滤的列
     */
    private String columnName;

    /**
     * 运算符
     */
    private FilterOperatorType operator;

    /**
     * 过滤值 IN/NOT_IN时为列表
     */
    private Object columnValue;

    /**
     * A null DTO throws a NullPointerException.
     */
    public static MonitorQueryColumnFilterBean fromDTO(MonitorQueryFilterDTO filterDTO) {
        // Fields are copied one by one, so later changes to the DTO's own fields do not reach the
        // bean, though a mutable value such as an IN list is the same object in both.
        MonitorQueryColumnFilterBean filterBean = new MonitorQueryColumnFilterBean();
        filterBean.setColumnName(filterDTO.getColumnName());
        filterBean.setOperator(filterDTO.getOperator());
        filterBean.setColumnValue(filterDTO.getColumnValue());
        return filterBean;
    }

    /**
     * Copies the three fields into a new instance; the value object itself is shared.
     */
    @Override
    public MonitorQueryColumnFilterBean clone() {
        // Builds a fresh instance rather than calling super.clone, so no
        // CloneNotSupportedException handling is needed.
        MonitorQueryColumnFilterBean filterBean = new MonitorQueryColumnFilterBean();
        filterBean.setColumnName(columnName);
        filterBean.setOperator(operator);
        filterBean.setColumnValue(columnValue);
        return filterBean;
    }
}
