/*
 * Immutable statistics entry for one key: its id, a usage delta and the latest access time, all
 * fixed when the object is constructed.
 */
package com.solberix.plugin.dora.agent.bean.key;

public class OpenClawKeyAccessStatRecord {

    private final String keyId;
    private final long usageDelta;
    private final long latestAccessTime;

    public OpenClawKeyAccessStatRecord(String keyId, long usageDelta, long latestAccessTime) {
        this.keyId = keyId;
        this.usageDelta = usageDelta;
        this.latestAccessTime = latestAccessTime;
    }

    public String getKeyId() {
        return keyId;
    }

    public long getUsageDelta() {
        return usageDelta;
    }

    public long getLatestAccessTime() {
        return latestAccessTime;
    }
}
