/*
 * Chooses how each logout is handled: the default action when the global passport config is
 * disabled, otherwise the passport logout event.
 */
package com.solberix.plugin.dora.passport.extension;

import com.solberix.plugin.dora.passport.DefaultPassportLogoutAction;
import com.solberix.plugin.dora.passport.PassportLogoutAction;
import com.solberix.plugin.dora.passport.config.DoraPassportConfig;
import com.solberix.plugin.dora.passport.filter.DoraPassportLogoutEvent;
import com.fr.decision.webservice.login.LogInOutResultInfo;

public class ConfiguredPassportLogoutAction implements PassportLogoutAction {
    private final DoraPassportLogoutEvent logoutEventProvider = new DoraPassportLogoutEvent();
    private final PassportLogoutAction empty = new DefaultPassportLogoutAction();

    @Override
    public String logoutAction(LogInOutResultInfo result) {
        // The flag is read on every logout, so a config change applies to the next logout without
        // rebuilding this object.
        if (!DoraPassportConfig.getInstance().getEnable()) {
            return empty.logoutAction(result);
        }
        return logoutEventProvider.logoutAction(result);
    }
}
