/*
 * Persists data center refresh scheduling and last-refresh timestamps through the platform
 * configuration framework. Reads go straight to the Conf holders, and the timestamp getters map an
 * empty holder to -1. Every setter wraps its write in Configurations.update with a WorkerAdaptor.
 * Last-refresh times are kept per resource scope, with SELF stored apart from every other scope,
 * next to an older unscoped timestamp that has its own getter and setter.
 */
package com.solberix.plugin.dora.agent.config;

import com.solberix.plugin.conversation.type.PreloadFrequencyUnit;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class DataCenterConfig extends DefaultConfiguration {

    @Identifier("subjectAutoRefreshStartTime")
    private Conf<Long> subjectAutoRefreshStartTime = Holders.simple(-1L);
    /**
     * Stored as the enum name string and converted back with valueOf in the getter.
     */
    @Identifier("timeIntervalUnit")
    private Conf<String> timeIntervalUnit = Holders.simple(PreloadFrequencyUnit.HOUR.name());
    @Identifier("timeInterval")
    private Conf<Integer> timeInterval = Holders.simple(1);

    @Identifier("dcLastRefreshTimeSelf")
    private Conf<Long> lastRefreshTimeSelf = Holders.simple(-1L);
    @Identifier("dcLastRefreshTimePublic")
    private Conf<Long> lastRefreshTimePublic = Holders.simple(-1L);
    /**
     * 上一次数据中心数据刷新时间（未区分范围的旧配置项）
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
        return subjectAutoRefreshStartTime.get() == null ? -1 : subjectAutoRefreshStartTime.get();
    }

    public PreloadFrequencyUnit getTimeIntervalUnit() {
        // No fallback is applied here. valueOf throws IllegalArgumentException if the stored
        // string is not an exact PreloadFrequencyUnit name.
        return PreloadFrequencyUnit.valueOf(timeIntervalUnit.get());
    }

    public int getTimeInterval() {
        // Unlike the timestamp getters, no null check is made before unboxing.
        return timeInterval.get();
    }

    public void setSubjectAutoRefreshStartTime(long refreshStartTime) {
        Configurations.update(new WorkerAdaptor(DataCenterConfig.class) {
            @Override
            public void run() {
                subjectAutoRefreshStartTime.set(refreshStartTime);
            }
        });
    }

    /**
     * The unit is stored as given, without validation, so it must be a PreloadFrequencyUnit name
     * for getTimeIntervalUnit to read it back.
     */
    public void setTimeIntervalUnit(String unit) {
        Configurations.update(new WorkerAdaptor(DataCenterConfig.class) {
            @Override
            public void run() {
                timeIntervalUnit.set(unit);
            }
        });
    }

    public void setTimeInterval(int interval) {
        Configurations.update(new WorkerAdaptor(DataCenterConfig.class) {
            @Override
            public void run() {
                timeInterval.set(interval);
            }
        });
    }

    /**
     * Any scope other than SELF, including null, reads the public timestamp. An empty holder in
     * either case returns -1.
     */
    public long getLastRefreshTime(DoraResourceScope scope) {
        if (scope == DoraResourceScope.SELF) {
            return lastRefreshTimeSelf.get() == null ? -1 : lastRefreshTimeSelf.get();
        }
        return lastRefreshTimePublic.get() == null ? -1 : lastRefreshTimePublic.get();
    }

    /**
     * Mirrors the getter's split: SELF writes the self timestamp and every other scope writes the
     * public one.
     */
    public void setLastRefreshTime(DoraResourceScope scope, long refreshTime) {
        Configurations.update(new WorkerAdaptor(DataCenterConfig.class) {
            @Override
            public void run() {
                if (scope == DoraResourceScope.SELF) {
                    lastRefreshTimeSelf.set(refreshTime);
                } else {
                    lastRefreshTimePublic.set(refreshTime);
                }
            }
        });
    }

    /**
     * Writes only the unscoped lastRefreshTime key and leaves both scoped timestamps untouched.
     */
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
