/*
 * Persists four switches that turn off dashboard-search features, each a boolean that defaults to
 * false, meaning the feature is enabled. The static checks read each flag through a config
 * instance fetched lazily from ConfigContext.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * 看板搜索相关功能的关闭开关。
 * 默认全部为 false（=全部启用）。
 */
public final class DashboardSearchFeatureToggle extends DefaultConfiguration {

    @Identifier("disableSkillScope")
    private Conf<Boolean> disableSkillScope = Holders.simple(false);

    @Identifier("disableLlmSelection")
    private Conf<Boolean> disableLlmSelection = Holders.simple(false);

    @Identifier("disableConclusionFormatter")
    private Conf<Boolean> disableConclusionFormatter = Holders.simple(false);

    @Identifier("disableFocusWidgetFilter")
    private Conf<Boolean> disableFocusWidgetFilter = Holders.simple(false);

    private static DashboardSearchFeatureToggle INSTANCE;

    private DashboardSearchFeatureToggle() {
    }

    /**
     * The first call fetches the instance from ConfigContext and caches it, and later calls reuse
     * it.
     */
    public static DashboardSearchFeatureToggle getInstance() {
        if (INSTANCE == null) {
            INSTANCE = ConfigContext.getConfigInstance(DashboardSearchFeatureToggle.class);
        }
        return INSTANCE;
    }

    public static boolean isSkillScopeDisabled() {
        // Boolean.TRUE.equals treats a null value as not disabled, so a feature is off only when
        // its flag is explicitly true.
        return Boolean.TRUE.equals(getInstance().disableSkillScope.get());
    }

    public static boolean isLlmSelectionDisabled() {
        return Boolean.TRUE.equals(getInstance().disableLlmSelection.get());
    }

    public static boolean isConclusionFormatterDisabled() {
        return Boolean.TRUE.equals(getInstance().disableConclusionFormatter.get());
    }

    public static boolean isFocusWidgetFilterDisabled() {
        return Boolean.TRUE.equals(getInstance().disableFocusWidgetFilter.get());
    }
}
