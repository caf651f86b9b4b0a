package com.solberix.burger.api.bean.configuration.table.source;

/**
 * Host stand-in: the BI platform's SourceVersionBean, with only the members the plug-in calls.
 */
public class SourceVersionBean {
    private long version;

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
