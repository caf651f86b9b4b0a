/*
 * Holds four switches in the platform configuration store, each of which turns off one
 * dashboard-search feature. Static query methods read the switches from a shared instance that is
 * looked up on first use. Every switch is stored as false by default, so each feature stays on
 * until a switch is set to true.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

public final class DashboardSearchFeatureToggle extends DefaultConfiguration {

    @Identifier("disableSkillScope")
    private Conf<Boolean> disableSkillScope = Holders.simple(false);

    @Identifier("disableLlmSelection")
    private Conf<Boolean> disableLlmSelection = Holders.simple(false);

    @Identifier("disableConclusionFormatter")
    private Conf<Boolean> disableConclusionFormatter = Holders.simple(false);

    @Identifier("disableFocusWidgetFilter")
    private Conf<Boolean> disableFocusWidgetFilter = Holders.simple(false);

    /**
     * Stays null until the first getInstance call, which fetches the instance from ConfigContext;
     * later calls reuse it.
     */
    private static DashboardSearchFeatureToggle INSTANCE;

    private DashboardSearchFeatureToggle() {
    }

    public static DashboardSearchFeatureToggle getInstance() {
        if (INSTANCE == null) {
            INSTANCE = ConfigContext.getConfigInstance(DashboardSearchFeatureToggle.class);
        }
        return INSTANCE;
    }

    public static boolean isSkillScopeDisabled() {
        // Boolean.TRUE.equals makes a null stored value count as false, so the feature stays
        // enabled. The other three checks work the same way.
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
