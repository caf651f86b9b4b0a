package com.solberix.plugin.dora.passport;

import com.fr.invoke.ClassFactory;

/**
 * Passport 扩展检测工厂
 * <p>
 * 通过类加载器探测 Passport 模块是否存在
 * 以决定使用内置默认实现还是外部 Passport 实现
 *
 */
public final class DoraPassportExtensionSupport {

    private static final String PASSPORT_MODULE_MARKER =
            "com.solberix.plugin.dora.passport.support.DoraPassportConstants";

    private DoraPassportExtensionSupport() {
    }

    /**
     * 通过类加载探测判断是否使用默认 Passport
     *
     * @return true 表示使用默认实现，false 表示使用外部 Passport
     */
    public static boolean usingDefaultPassport() {
        // Only the marker class decides. A ClassNotFoundException selects the built-in defaults,
        // and the probe runs anew on every call.
        try {
            ClassFactory.getInstance().classForName(PASSPORT_MODULE_MARKER);
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }
}
