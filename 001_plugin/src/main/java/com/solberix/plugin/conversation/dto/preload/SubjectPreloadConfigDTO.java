/*
 * Holds the subject preload settings: a limit on subject count, an auto update frequency, and the
 * subjects, data nodes and field configs to preload.
 */
package com.solberix.plugin.conversation.dto.preload;

import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreloadDCNodeDTO;

import java.util.List;

import lombok.Data;

/*
主题预加载配置
 */
@Data
public class SubjectPreloadConfigDTO {

    public enum FrequencyUnit {
        HOUR, DAY, WEEK, MONTH
    }

    @Data
    public static class AutoUpdateFrequency {
        private int frequency;
        private FrequencyUnit unit;

        /**
         * Converts the frequency to hours, counting a month as 30 days; for example, 2 WEEK gives
         * 2*24*7 = 336 hours.
         */
        public int getIntervalInHours() {
            // A null unit makes this switch throw NullPointerException before the default branch
            // is reached.
            switch (unit) {
                case HOUR:
                    return frequency;
                case DAY:
                    return frequency * 24;
                case WEEK:
                    return frequency * 24 * 7;
                case MONTH:
                    return frequency * 24 * 30;
                default:
                    throw new IllegalArgumentException("Unknown frequency unit");
            }
        }
    }

    private int subjectNumLimit;
    private AutoUpdateFrequency autoUpdateFrequency;
    private List<PreLoadSubjectDTO> subjects;
    private List<PreloadDCNodeDTO> dcNodes;
    private List<PreLoadFieldConfigDTO> dcFieldPreloadConfigList;

}
