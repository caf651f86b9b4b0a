package com.solberix.common.api.bo;

import com.solberix.common.api.bo.dashboard.ReportBO;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's CommonConfBOManager, with only the members the plug-in calls.
 */
public class CommonConfBOManager {

    private static final Bundle BUNDLE = new Bundle();

    public static Bundle getBundle() {
        return BUNDLE;
    }

    /**
     * The configured business objects. The BI configuration is not rebuilt, so there are none.
     */
    public static class Bundle {

        private final Reports reports = new Reports();

        public Reports reports() {
            return reports;
        }
    }

    public static class Reports {

        public Optional<ReportBO> reportFromId(String reportId) {
            return Optional.empty();
        }
    }
}
