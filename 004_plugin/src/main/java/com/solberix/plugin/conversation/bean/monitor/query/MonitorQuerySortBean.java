/*
 * Holds one sort column and its direction for a monitor query template. fromDTO copies both from a
 * MonitorQuerySortDTO, and clone copies them into a new bean.
 */
package com.solberix.plugin.conversation.bean.monitor.query;

import com.solberix.plugin.conversation.dto.monitor.query.MonitorQuerySortDTO;
import lombok.Data;

@Data
public class MonitorQuerySortBean implements MonitorQueryBean, Cloneable {
    /**
     * 排序字段
     */
    private String columnName;

    /**
     * 是否降序
     */
    private boolean desc;

    /**
     * The boolean is read through isDesc.
     */
    public static MonitorQuerySortBean fromDTO(MonitorQuerySortDTO sortDTO) {
        MonitorQuerySortBean sortBean = new MonitorQuerySortBean();
        sortBean.setColumnName(sortDTO.getColumnName());
        sortBean.setDesc(sortDTO.isDesc());
        return sortBean;
    }

    @Override
    public MonitorQuerySortBean clone() {
        // A new bean is built field by field; the String column name is immutable, so sharing it
        // keeps the copies independent.
        MonitorQuerySortBean sortBean = new MonitorQuerySortBean();
        sortBean.setColumnName(columnName);
        sortBean.setDesc(desc);
        return sortBean;
    }

}
