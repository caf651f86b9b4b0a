/*
 * Holds preload settings: a limit and node list for subjects, dc nodes with field configs, and
 * dashboards, plus an auto-update frequency that getIntervalInHours turns into an hour count.
 */
package com.solberix.plugin.conversation.dto.preload;

import com.solberix.plugin.chat.dashboard.dto.preload.PreloadDashboardNodeDTO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreloadDCNodeDTO;
import lombok.Data;

import java.util.List;

@Data
public class PreloadConfigDTO {
    // 预载的主题数
    private int subjectNumLimit;
    // 自动更新频率
    private AutoUpdateFrequency autoUpdateFrequency;
    // 预载主题
    private List<PreLoadSubjectDTO> subjects;
    // 预载dc模式的dc
    private List<PreloadDCNodeDTO> dcNodes;
    private List<PreLoadFieldConfigDTO> dcFieldPreloadConfigList;

    private int dashboardNumLimit;
    private List<PreloadDashboardNodeDTO> dashboardNodes;

    public enum FrequencyUnit {
        HOUR, DAY, WEEK, MONTH
    }

    @Data
    public static class AutoUpdateFrequency {
        private int frequency;
        private FrequencyUnit unit;

        /**
         * Multiplies frequency by the hours in one unit, e.g. 2 DAY gives 48 and 1 WEEK gives 168;
         * a null unit makes the switch throw NullPointerException.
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
                    // A month counts as a fixed 30 days, so 1 MONTH gives 720 hours.
                    return frequency * 24 * 30;
                default:
                    throw new IllegalArgumentException("Unknown frequency unit");
            }
        }
    }
}
