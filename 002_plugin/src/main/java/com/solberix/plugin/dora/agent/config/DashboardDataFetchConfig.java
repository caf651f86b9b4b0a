/*
 * Holds one persisted setting, a cap on fetched cells, in the platform configuration store under
 * its own namespace. It exposes the setting through a lazily resolved singleton that falls back to
 * a positive default.
 */
package com.solberix.plugin.dora.agent.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

public class DashboardDataFetchConfig extends DefaultConfiguration {

    public static final int DEFAULT_MAX_FETCH_CELLS = 4_000_000;

    @Identifier("maxFetchCells")
    private final Conf<Integer> maxFetchCells = Holders.simple(DEFAULT_MAX_FETCH_CELLS);

    private static DashboardDataFetchConfig instance;

    /**
     * Resolves the instance from ConfigContext on first use and reuses the cached static reference
     * afterwards.
     */
    public static DashboardDataFetchConfig getInstance() {
        if (instance == null) {
            instance = (DashboardDataFetchConfig) ConfigContext.getConfigInstance(DashboardDataFetchConfig.class);
        }
        return instance;
    }

    private DashboardDataFetchConfig() {
    }

    @Override
    public String getNameSpace() {
        return "DashboardDataFetchConfig";
    }

    public static int getMaxFetchCells() {
        Integer val = getInstance().maxFetchCells.get();
        // A missing, zero or negative stored value falls back to 4,000,000, so callers always get
        // a positive cap.
        return (val != null && val > 0) ? val : DEFAULT_MAX_FETCH_CELLS;
    }

}
