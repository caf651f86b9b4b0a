/*
 * No-op logout handler that ignores its argument and always returns null.
 */
package com.solberix.plugin.dora.passport;

import com.fr.decision.webservice.login.LogInOutResultInfo;

/**
 * 无 Passport 模块时的默认登出处理
 *
 */
public class DefaultPassportLogoutAction implements PassportLogoutAction {

    @Override
    public String logoutAction(LogInOutResultInfo result) {
        return null;
    }
}
