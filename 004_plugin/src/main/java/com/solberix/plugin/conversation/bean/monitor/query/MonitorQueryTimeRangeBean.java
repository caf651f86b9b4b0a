/*
 * Time range of a saved monitor query template; fromDTO converts a request DTO and clone makes a
 * copy. All three fields hold a String or Long, which are immutable, so a copy shares nothing
 * mutable with the original.
 */
package com.solberix.plugin.conversation.bean.monitor.query;

import com.solberix.plugin.conversation.dto.monitor.query.MonitorQueryTimeRangeDTO;
import lombok.Data;

/**
 * 查询模板的时间范围 两端都包含 任一端为空表示不限
 */
@Data
public class MonitorQueryTimeRangeBean implements MonitorQueryBean, Cloneable {
    /**
     * 时间列
     */
    private String columnName;

    /**
     * 开始时间 毫秒
     */
    private Long startTime;

    /**
     * 结束时间 毫秒
     */
    private Long endTime;

    /**
     * A null DTO gives null, so a query without a time range stays unrestricted in time.
     */
    public static MonitorQueryTimeRangeBean fromDTO(MonitorQueryTimeRangeDTO timeRangeDTO) {
        if (timeRangeDTO == null) {
            return null;
        }
        // Null bounds are copied as null, keeping that side of the range open.
        MonitorQueryTimeRangeBean timeRangeBean = new MonitorQueryTimeRangeBean();
        timeRangeBean.setColumnName(timeRangeDTO.getColumnName());
        timeRangeBean.setStartTime(timeRangeDTO.getStartTime());
        timeRangeBean.setEndTime(timeRangeDTO.getEndTime());
        return timeRangeBean;
    }

    /**
     * Creates a new bean instead of using Object.clone, so no CloneNotSupportedException is thrown
     * or caught.
     */
    @Override
    public MonitorQueryTimeRangeBean clone() {
        MonitorQueryTimeRangeBean timeRangeBean = new MonitorQueryTimeRangeBean();
        timeRangeBean.setColumnName(columnName);
        timeRangeBean.setStartTime(startTime);
        timeRangeBean.setEndTime(endTime);
        return timeRangeBean;
    }
}
