package com.fr.i18n;

import java.util.Locale;

/**
 * Host stand-in: the BI platform's LanguageConfig, with only the members the plug-in calls.
 */
public class LanguageConfig {

    private static final LanguageConfig INSTANCE = new LanguageConfig();

    public static LanguageConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The platform language; this stand-in answers the JVM's default locale.
     */
    public Locale getLocale() {
        return Locale.getDefault();
    }
}
