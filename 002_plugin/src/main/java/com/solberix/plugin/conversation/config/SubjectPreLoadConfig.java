/*
 * Persisted settings for subject preloading under the "SubjectPreLoadConfig" namespace. They hold
 * a subject count limit (default 20), a dashboard count limit (default 50) and an auto-update
 * interval, given as a number (default 1) plus a unit string (default "HOUR"). Two deprecated
 * string-to-string maps are also kept. Every setter applies its change inside
 * `Configurations.update` with a `WorkerAdaptor` for this class, and the map getters return
 * copies.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.MapConf;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.util.HashMap;
import java.util.Map;

public class SubjectPreLoadConfig extends DefaultConfiguration {
    @Identifier("subjectNumLimit")
    private final Conf<Integer> subjectNumLimit = Holders.simple(20);

    @Identifier("dashboardNumLimit")
    private final Conf<Integer> dashboardNumLimit = Holders.simple(50);

    /**
     * Read together with `frequencyUnit`; the defaults mean once per hour.
     */
    @Identifier("autoUpdateFrequency")
    private final Conf<Integer> autoUpdateFrequency = Holders.simple(1);

    /**
     * Stored as free text; `setFrequencyUnit` does not check it against any set of units.
     */
    @Identifier("frequencyUnit")
    private final Conf<String> frequencyUnit = Holders.simple("HOUR");

    /**
     * The holder is created with `String` key and value classes and starts empty.
     */
    @Identifier("subjects")
    private final MapConf<Map<String, String>> subjects = Holders.map(new HashMap<>(), String.class, String.class);

    @Identifier("subjectConfigs")
    private final MapConf<Map<String, String>> subjectConfigs = Holders.map(new HashMap<>(), String.class, String.class);

    /**
     * Fetched from `ConfigContext` on the first call and reused afterwards.
     */
    private static SubjectPreLoadConfig instance;

    public static SubjectPreLoadConfig getInstance() {
        if (instance == null) {
            instance = (SubjectPreLoadConfig) ConfigContext.getConfigInstance(SubjectPreLoadConfig.class);
        }
        return instance;
    }

    /**
     * Private, so instances come only from `ConfigContext` through `getInstance`.
     */
    private SubjectPreLoadConfig() {
    }

    @Override
    public String getNameSpace() {
        return "SubjectPreLoadConfig";
    }

    public int getSubjectNumLimit() {
        return subjectNumLimit.get();
    }

    public void setSubjectNumLimit(int limit) {
        // Each setter below follows this pattern: the write happens inside a worker bound to this
        // class, not by setting the holder directly.
        Configurations.update(new WorkerAdaptor(SubjectPreLoadConfig.class) {
            @Override
            public void run() {
                subjectNumLimit.set(limit);
            }
        });
    }

    public int getDashboardNumLimit() {
        return dashboardNumLimit.get();
    }

    public void setDashboardNumLimit(int limit) {
        Configurations.update(new WorkerAdaptor(SubjectPreLoadConfig.class) {
            @Override
            public void run() {
                dashboardNumLimit.set(limit);
            }
        });
    }

    public int getAutoUpdateFrequency() {
        return autoUpdateFrequency.get();
    }

    public void setAutoUpdateFrequency(int frequency) {
        Configurations.update(new WorkerAdaptor(SubjectPreLoadConfig.class) {
            @Override
            public void run() {
                autoUpdateFrequency.set(frequency);
            }
        });
    }

    public String getFrequencyUnit() {
        return frequencyUnit.get();
    }

    public void setFrequencyUnit(String unit) {
        Configurations.update(new WorkerAdaptor(SubjectPreLoadConfig.class) {
            @Override
            public void run() {
                frequencyUnit.set(unit);
            }
        });
    }

    @Deprecated
    public Map<String, String> getSubjects() {
        // A new `HashMap` is returned, so callers changing it do not alter the stored map.
        return new HashMap<>(subjects.get());
    }

    @Deprecated
    public void setSubjects(Map<String, String> newSubjects) {
        Configurations.update(new WorkerAdaptor(SubjectPreLoadConfig.class) {
            @Override
            public void run() {
                // Replaces the whole map rather than merging entries into it.
                subjects.set(newSubjects);
            }
        });
    }

    @Deprecated
    public void setSubjectConfigs(Map<String, String> configs) {
        Configurations.update(new WorkerAdaptor(SubjectPreLoadConfig.class) {
            @Override
            public void run() {
                subjectConfigs.set(configs);
            }
        });
    }

    @Deprecated
    public Map<String, String> getSubjectConfigs() {
        // A copy, like `getSubjects`, so edits must go through `setSubjectConfigs`.
        return new HashMap<>(subjectConfigs.get());
    }
}
