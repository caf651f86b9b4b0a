/*
 * Holds one configured upper limit on how many cells a dashboard data fetch may pull, stored under
 * the "DashboardDataFetchConfig" namespace and read through an instance fetched lazily from
 * ConfigContext; getMaxFetchCells is the only accessor and always yields a positive number.
 */
package com.solberix.plugin.dora.agent.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * 仪表盘数据拉取上限配置。
 */
public class DashboardDataFetchConfig extends DefaultConfiguration {

    /**
     * 默认拉取上限：400 万单元格。
     */
    public static final int DEFAULT_MAX_FETCH_CELLS = 4000000;

    @Identifier("maxFetchCells")
    private final Conf<Integer> maxFetchCells = Holders.simple(DEFAULT_MAX_FETCH_CELLS);

    private static DashboardDataFetchConfig instance;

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

    /**
     * 仪表盘数据拉取单元格上限。未配置或配置不大于 0 时回退到默认值。
     */
    public static int getMaxFetchCells() {
        Integer value = getInstance().maxFetchCells.get();
        // Null, zero or negative stored values fall back to the default, e.g. a stored -5 yields
        // 4000000.
        return value != null && value > 0 ? value : DEFAULT_MAX_FETCH_CELLS;
    }
}
