/*
 * Holds the settings for automatic subject preloading: a start time, an interval value and unit,
 * and the last refresh time. Lombok generates the accessors, a builder and both constructors.
 */
package com.solberix.plugin.dora.agent.bean.datacenter.subject;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SubjectPreloadConfigBean {
    /**
     * 自动预加载的起始时间
     */
    private long subjectAutoRefreshStartTime;
    /**
     * 间隔时间数值
     */
    private int timeInterval;
    /**
     * 间隔时间单位
     */
    private String timeIntervalUnit;
    /**
     * 上次刷新时间
     */
    private long lastRefreshTime;
}
