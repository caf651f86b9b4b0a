/*
 * Holds settings for preloading subjects and dashboards in the namespace SubjectPreLoadConfig.
 * These are two count limits (20 subjects and 50 dashboards), an automatic update frequency given
 * as a number plus a unit string (1 and "HOUR" by default), and two deprecated string-to-string
 * maps. Each scalar setter writes one holder inside Configurations.update, and the map getters
 * hand back copies. The instance is looked up from ConfigContext on the first getInstance call and
 * then cached.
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
     * Frequency and unit are stored and read separately, so callers combine them; with the
     * defaults the pair is 1 and HOUR.
     */
    @Identifier("autoUpdateFrequency")
    private final Conf<Integer> autoUpdateFrequency = Holders.simple(1);

    /**
     * setFrequencyUnit stores any string as given, with no check against a set of units.
     */
    @Identifier("frequencyUnit")
    private final Conf<String> frequencyUnit = Holders.simple("HOUR");

    /**
     * Both map holders are created through Holders.map with String key and value classes and start
     * from an empty HashMap.
     */
    @Identifier("subjects")
    private final MapConf<Map<String, String>> subjects = Holders.map(new HashMap<String, String>(), String.class, String.class);

    @Identifier("subjectConfigs")
    private final MapConf<Map<String, String>> subjectConfigs = Holders.map(new HashMap<String, String>(), String.class, String.class);

    private static SubjectPreLoadConfig instance;

    public static SubjectPreLoadConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(SubjectPreLoadConfig.class);
        }
        return instance;
    }

    private SubjectPreLoadConfig() {
    }

    @Override
    public String getNameSpace() {
        return "SubjectPreLoadConfig";
    }

    public int getSubjectNumLimit() {
        return subjectNumLimit.get();
    }

    public void setSubjectNumLimit(final int limit) {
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

    public void setDashboardNumLimit(final int limit) {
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

    public void setAutoUpdateFrequency(final int frequency) {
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

    public void setFrequencyUnit(final String unit) {
        Configurations.update(new WorkerAdaptor(SubjectPreLoadConfig.class) {
            @Override
            public void run() {
                frequencyUnit.set(unit);
            }
        });
    }

    @Deprecated
    public Map<String, String> getSubjects() {
        // Returns a new HashMap copied from the stored map, so adding or removing entries on the
        // result leaves the configuration unchanged; a change has to go through setSubjects.
        return new HashMap<>(subjects.get());
    }

    @Deprecated
    public void setSubjects(Map<String, String> newSubjects) {
        Configurations.update(new WorkerAdaptor(SubjectPreLoadConfig.class) {
            @Override
            public void run() {
                // The caller's map is handed to the holder inside the update; unlike the getter,
                // this method makes no copy of its own first.
                subjects.set(newSubjects);
            }
        });
    }

    @Deprecated
    public void setSubjectConfigs(final Map<String, String> configs) {
        Configurations.update(new WorkerAdaptor(SubjectPreLoadConfig.class) {
            @Override
            public void run() {
                subjectConfigs.set(configs);
            }
        });
    }

    @Deprecated
    public Map<String, String> getSubjectConfigs() {
        // Copies on read like getSubjects, so edits to the returned map are not saved.
        return new HashMap<>(subjectConfigs.get());
    }
}
