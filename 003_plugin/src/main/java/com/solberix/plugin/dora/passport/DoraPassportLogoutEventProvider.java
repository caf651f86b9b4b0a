/*
 * Platform logout-event provider that forwards each logout to a handler, which
 * DoraPassportExtensionResolver picks once, at construction.
 */
package com.solberix.plugin.dora.passport;

import com.fr.decision.fun.impl.AbstractLogInOutEventProvider;
import com.fr.decision.webservice.login.LogInOutResultInfo;

/**
 * Passport 登出事件代理
 * <p>
 * 由 {@link DoraPassportExtensionResolver#createLogoutDelegate()} 创建
 * 根据下列优先级选择：
 * 1. 外部 Passport 实现（{@link com.solberix.plugin.dora.passport.extension.ConfiguredPassportLogoutAction}）
 * 2. 内置默认实现（{@link DefaultPassportLogoutAction}）
 *
 */
public class DoraPassportLogoutEventProvider extends AbstractLogInOutEventProvider {

    /**
     * Final, so the constructor's choice holds for this provider's lifetime.
     */
    private final PassportLogoutAction delegate;

    public DoraPassportLogoutEventProvider() {
        this.delegate = DoraPassportExtensionResolver.createLogoutDelegate();
    }

    @Override
    public String logoutAction(LogInOutResultInfo result) {
        // Returns the delegate's string as-is; with the default handler this is null.
        return this.delegate.logoutAction(result);
    }
}
