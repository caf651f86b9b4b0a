/*
 * Persists subject preloading settings. These are a limit on how many subjects are loaded,
 * defaulting to 20, and an automatic update period made of a frequency count, default 1, paired
 * with a unit string, default HOUR. Two deprecated string-to-string maps are kept as well. Scalar
 * and map setters all commit through configuration update transactions, while the map getters hand
 * back copies.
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

    @Identifier("autoUpdateFrequency")
    private final Conf<Integer> autoUpdateFrequency = Holders.simple(1);

    /**
     * Stored as free text; nothing here limits it to particular unit names.
     */
    @Identifier("frequencyUnit")
    private final Conf<String> frequencyUnit = Holders.simple("HOUR");

    /**
     * Both maps are registered with String key and value types so the config holder can persist
     * their entries.
     */
    @Identifier("subjects")
    private final MapConf<Map<String, String>> subjects = Holders.map(new HashMap<>(), String.class, String.class);

    @Identifier("subjectConfigs")
    private final MapConf<Map<String, String>> subjectConfigs = Holders.map(new HashMap<>(), String.class, String.class);

    private static SubjectPreLoadConfig instance;

    /**
     * Created by the config context on first access and reused afterwards.
     */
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
        // Unboxes the stored Integer, returning 20 until a limit has been saved.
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
        // Returns a fresh HashMap copy, so callers can change the result without touching the
        // stored map.
        return new HashMap<>(subjects.get());
    }

    @Deprecated
    public void setSubjects(final Map<String, String> newSubjects) {
        Configurations.update(new WorkerAdaptor(SubjectPreLoadConfig.class) {
            @Override
            public void run() {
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
        // Copies the subject configs map in the same way getSubjects copies its map.
        return new HashMap<>(subjectConfigs.get());
    }
}
