/*
 * Describes the preload setup: a limit on how many subjects to preload, an automatic update
 * frequency, and lists of subjects, node settings and dynamic table field settings.
 * AutoUpdateFrequency turns its count and unit into hours.
 */
package com.solberix.plugin.conversation.dto;

import java.util.List;

import lombok.Data;

/**
 * 预加载配置
 */
@Data
public class SubjectPreloadConfigDTO {
    /**
     * 预加载主题数量上限
     */
    private int subjectNumLimit;
    /**
     * 自动更新频率
     */
    private AutoUpdateFrequency autoUpdateFrequency;
    /**
     * 预加载主题
     */
    private List<PreLoadSubjectDTO> subjects;
    /**
     * 预热节点配置
     */
    private List<PreloadDCNodeDTO> dcNodes;
    /**
     * 动态表预热配置
     */
    private List<PreLoadFieldConfigDTO> dcFieldPreloadConfigList;

    @Data
    public static class AutoUpdateFrequency {
        private int frequency;
        private FrequencyUnit unit;

        /**
         * Multiplies frequency by 1 for HOUR, 24 per DAY, 168 per WEEK and 720 per MONTH, so 2
         * WEEK gives 336 hours. A null unit fails in the switch with a NullPointerException.
         */
        public int getIntervalInHours() {
            switch (unit) {
                case HOUR:
                    return frequency;
                case DAY:
                    return frequency * 24;
                case WEEK:
                    return frequency * 24 * 7;
                case MONTH:
                    // 这里简单假设一个月为30天
                    return frequency * 24 * 30;
                default:
                    throw new IllegalArgumentException("Unknown frequency unit");
            }
        }
    }
    public enum FrequencyUnit {
        HOUR,
        DAY,
        WEEK,
        MONTH
    }
}
