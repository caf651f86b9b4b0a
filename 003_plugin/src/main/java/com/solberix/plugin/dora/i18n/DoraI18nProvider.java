/*
 * Declares the lookup contract for localized text, with an optional locale and template arguments.
 */
package com.solberix.plugin.dora.i18n;

import java.util.Locale;

interface DoraI18nProvider {
    String getText(String key);

    String getText(String key, Object... args);

    String getText(Locale locale, String key);

    String getText(Locale locale, String key, Object... args);
}
