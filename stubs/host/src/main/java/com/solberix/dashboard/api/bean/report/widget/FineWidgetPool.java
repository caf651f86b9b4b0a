package com.solberix.dashboard.api.bean.report.widget;

/**
 * Host stand-in: the BI platform's FineWidgetPool, with only the members the plug-in calls.
 */
public class FineWidgetPool {
    private CustomPool customPool;

    public CustomPool getCustomPool() {
        return customPool;
    }

    public void setCustomPool(CustomPool customPool) {
        this.customPool = customPool;
    }

    /**
     * The report's own configuration held by the pool, as JSON.
     */
    public static class CustomPool {
        private String reportConf;

        public String getReportConf() {
            return reportConf;
        }

        public void setReportConf(String reportConf) {
            this.reportConf = reportConf;
        }
    }
}
