/*
 * Lists the three BI resource kinds, each tied to a fixed int code that getIndex returns.
 */
package com.solberix.plugin.dora.agent.bean.datacenter;

public enum BIEntryType {
    /**
     * 目录
     */
    DIRECTORY(0),
    /**
     * 报表
     */
    REPORT(1),
    /**
     * 业务包
     */
    SUBJECT(2);
    private final int index;

    BIEntryType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}
