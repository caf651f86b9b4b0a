package com.solberix.foundation.session.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: the BI platform's SessionProperties, with only the members the plug-in calls.
 */
public class SessionProperties {
    private final LifeCycle lifeCycle;
    private final long closeTimeout;
    private final long cacheTimeOut;
    private final List<Integer> functionPoints;
    private final Map<Integer, LifeCycle> cacheItems;

    private SessionProperties(Builder builder) {
        this.lifeCycle = builder.lifeCycle;
        this.closeTimeout = builder.closeTimeout;
        this.cacheTimeOut = builder.cacheTimeOut;
        this.functionPoints = new ArrayList<>(builder.functionPoints);
        this.cacheItems = new HashMap<>(builder.cacheItems);
    }

    public LifeCycle getLifeCycle() {
        return lifeCycle;
    }

    public long getCloseTimeout() {
        return closeTimeout;
    }

    public long getCacheTimeOut() {
        return cacheTimeOut;
    }

    public List<Integer> getFunctionPoints() {
        return functionPoints;
    }

    public Map<Integer, LifeCycle> getCacheItems() {
        return cacheItems;
    }

    public static class Builder {
        private LifeCycle lifeCycle = LifeCycle.THREAD;
        private long closeTimeout;
        private long cacheTimeOut;
        private final List<Integer> functionPoints = new ArrayList<>();
        private final Map<Integer, LifeCycle> cacheItems = new HashMap<>();

        public Builder setLifeCycle(LifeCycle lifeCycle) {
            this.lifeCycle = lifeCycle;
            return this;
        }

        public Builder setCloseTimeout(long closeTimeout) {
            this.closeTimeout = closeTimeout;
            return this;
        }

        public Builder setCacheTimeOut(long cacheTimeOut) {
            this.cacheTimeOut = cacheTimeOut;
            return this;
        }

        public Builder addFunctionPoint(int[] points) {
            for (int point : points) {
                functionPoints.add(point);
            }
            return this;
        }

        public Builder addCacheItem(int item, LifeCycle lifeCycle) {
            cacheItems.put(item, lifeCycle);
            return this;
        }

        public SessionProperties build() {
            return new SessionProperties(this);
        }
    }
}
