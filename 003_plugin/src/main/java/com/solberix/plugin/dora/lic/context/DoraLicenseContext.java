/*
 * Reads a numeric limit from the license cache and turns missing or negative values into zero.
 */
package com.solberix.plugin.dora.lic.context;

import com.fr.regist.FRCoreContext;

/**
 * <p>
 * 方便验证是否为dora授权
 */
public final class DoraLicenseContext {
    public static int getLimit(String limitKey) {
        // limit表示该limit有多少个数额

        long limit = FRCoreContext.getLicCache().getLong(limitKey, -1L);
        // An absent key yields the default of -1 and lands here.
        if (limit < 0) {
            // 不支持的功能，应该返回0
            return 0;
        } else {
            return (int) limit;
        }
    }
}
