/*
 * Persists one boolean flag, false by default, under the configuration namespace returned by
 * getNameSpace. Callers read and write it through a shared instance that is fetched from
 * ConfigContext on first use.
 */
package com.solberix.plugin.dora.agent.service.skill.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

public class SkillVisibilityConfig extends DefaultConfiguration {

    @Identifier("showFineReportSkill")
    private final Conf<Boolean> showFineReportSkill = Holders.simple(false);

    private static SkillVisibilityConfig instance;

    private SkillVisibilityConfig() {
    }

    /**
     * The first call fetches the instance from ConfigContext and caches it in the static field,
     * and later calls return the cached object.
     */
    public static SkillVisibilityConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(SkillVisibilityConfig.class);
        }
        return instance;
    }

    @Override
    public String getNameSpace() {
        // The stored flag is kept under this namespace key, so changing the string changes where
        // the value is read from and saved to.
        return "SkillVisibilityConfig";
    }

    public boolean isShowFineReportSkill() {
        return showFineReportSkill.get();
    }

    public void setShowFineReportSkill(boolean showFineReportSkill) {
        this.showFineReportSkill.set(showFineReportSkill);
    }
}
