package com.solberix.config;

import com.fr.config.holder.Conf;

/**
 * Host stand-in: the BI platform's SystemOptimizationConfig, with only the members the plug-in
 * calls. Part dimension calculation starts off.
 */
public class SystemOptimizationConfig {

    private static final SystemOptimizationConfig INSTANCE = new SystemOptimizationConfig();

    private final Conf<Boolean> partDimensionCalculateActive = new Conf<>(false);

    public static SystemOptimizationConfig getInstance() {
        return INSTANCE;
    }

    public boolean partDimensionCalculateActive() {
        return Boolean.TRUE.equals(partDimensionCalculateActive.get());
    }
}
