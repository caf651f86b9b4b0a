/*
 * Persists the data center's scheduled refresh settings: a start time where -1 means scheduling is
 * off, an interval count with its unit, and the time of the last refresh. Reads go through an
 * instance fetched lazily from ConfigContext, and each setter wraps its single write in
 * Configurations.update with a WorkerAdaptor bound to this class. The two time getters turn a
 * missing value into -1.
 */
package com.solberix.plugin.dora.agent.config;

import com.solberix.plugin.conversation.type.PreloadFrequencyUnit;
import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

/**
 * 新数据中心定时刷新配置
 */
public class DataCenterConfig extends DefaultConfiguration {
    /**
     * 新数据中心定时刷新开启时间；-1代表未开启定时刷新
     */
    @Identifier("subjectAutoRefreshStartTime")
    private Conf<Long> subjectAutoRefreshStartTime = Holders.simple(-1L);

    /**
     * 新数据中心定时刷新间隔单位
     */
    @Identifier("timeIntervalUnit")
    private Conf<String> timeIntervalUnit = Holders.simple(PreloadFrequencyUnit.HOUR.name());

    /**
     * 新数据中心定时刷新间隔
     */
    @Identifier("timeInterval")
    private Conf<Integer> timeInterval = Holders.simple(1);

    /**
     * 上一次数据中心数据刷新时间
     */
    @Identifier("lastRefreshTime")
    private Conf<Long> lastRefreshTime = Holders.simple(-1L);

    private static DataCenterConfig INSTANCE;

    public static DataCenterConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = (DataCenterConfig) ConfigContext.getConfigInstance(DataCenterConfig.class);
        }
        return INSTANCE;
    }

    private DataCenterConfig() {
    }

    public long getSubjectAutoRefreshStartTime() {
        // A null stored value reads as -1, the same as the default that means scheduled refresh is
        // off.
        return subjectAutoRefreshStartTime.get() == null ? -1L : subjectAutoRefreshStartTime.get();
    }

    public PreloadFrequencyUnit getTimeIntervalUnit() {
        // The stored string must exactly match a PreloadFrequencyUnit constant name such as HOUR,
        // because valueOf throws IllegalArgumentException for any other name.
        return PreloadFrequencyUnit.valueOf(timeIntervalUnit.get());
    }

    public int getTimeInterval() {
        return timeInterval.get();
    }

    public void setSubjectAutoRefreshStartTime(long refreshStartTime) {
        // The write runs inside a configuration update rather than setting the holder directly, so
        // it is applied through the platform's configuration transaction for this class.
        Configurations.update(new WorkerAdaptor(DataCenterConfig.class) {
            @Override
            public void run() {
                DataCenterConfig.this.subjectAutoRefreshStartTime.set(refreshStartTime);
            }
        });
    }

    public void setTimeIntervalUnit(String unit) {
        Configurations.update(new WorkerAdaptor(DataCenterConfig.class) {
            @Override
            public void run() {
                DataCenterConfig.this.timeIntervalUnit.set(unit);
            }
        });
    }

    public void setTimeInterval(int interval) {
        Configurations.update(new WorkerAdaptor(DataCenterConfig.class) {
            @Override
            public void run() {
                DataCenterConfig.this.timeInterval.set(interval);
            }
        });
    }

    public void setLastRefreshTime(long refreshTime) {
        Configurations.update(new WorkerAdaptor(DataCenterConfig.class) {
            @Override
            public void run() {
                DataCenterConfig.this.lastRefreshTime.set(refreshTime);
            }
        });
    }

    public long getLastRefreshTime() {
        return lastRefreshTime.get() == null ? -1L : lastRefreshTime.get();
    }
}
