/*
 * Static entry point that forwards every lookup to one shared provider, so callers never build or
 * pick a provider themselves.
 */
package com.solberix.plugin.dora.i18n;

import java.util.Locale;

/**
 * 业务透出 Dora 的和智能洞察 plugin 相关的国际化文字
 */
public final class DoraI18nUtils {
    /**
     * Created once when the class loads and shared by all calls.
     */
    private static final DoraI18nProvider I18N_PROVIDER = new FineDoraI18nProvider();

    private DoraI18nUtils() {
    }

    public static String getText(String key) {
        return I18N_PROVIDER.getText(key);
    }

    public static String getText(Locale locale, String key) {
        return I18N_PROVIDER.getText(locale, key);
    }

    public static String getText(Locale locale, String key, Object... args) {
        return I18N_PROVIDER.getText(locale, key, args);
    }
}
