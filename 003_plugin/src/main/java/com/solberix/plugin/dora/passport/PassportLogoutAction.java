package com.solberix.plugin.dora.passport;

import com.fr.decision.webservice.login.LogInOutResultInfo;

/**
 * Passport 登出事件处理接口
 * <p>
 * 由外部 Passport 模块提供时使用配置实现
 * 当 Passport 模块不存在时使用内置默认实现
 *
 */
public interface PassportLogoutAction {

    /**
     * 处理登出事件。
     *
     * @param result 登出结果信息
     * @return 处理结果，默认实现返回 null
     */
    String logoutAction(LogInOutResultInfo result);

}
