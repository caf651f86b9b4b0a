/*
 * Holds the preload settings: count limits for subjects and dashboards, the subjects and dashboard
 * nodes to preload, and an auto-update frequency. The frequency can be turned into an interval in
 * hours.
 */
package com.solberix.plugin.conversation.dto.preload;

import com.solberix.plugin.chat.dashboard.dto.preload.PreloadDashboardNodeDTO;
import lombok.Data;

import java.util.List;

@Data
public class PreloadConfigDTO {

    private int subjectNumLimit;
    private AutoUpdateFrequency autoUpdateFrequency;
    private List<PreLoadSubjectDTO> subjects;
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
         * Scales the frequency by the hours in one unit. For example, frequency 2 with WEEK gives
         * 2*24*7 = 336. A null unit makes the switch throw NullPointerException before the default
         * branch is reached.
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
                    // A month always counts as 30 days, so frequency 1 gives 720 hours.
                    return frequency * 24 * 30;
                default:
                    throw new IllegalArgumentException("Unknown frequency unit");
            }
        }
    }
}
