package com.fr.general;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Host stand-in: the BI platform's SupportLocale, with only the members the plug-in calls.
 */
public class SupportLocale {

    private static final SupportLocale INSTANCE = new SupportLocale();

    private final Map<Locale, String> localeMap = new LinkedHashMap<>();

    private SupportLocale() {
        localeMap.put(Locale.CHINA, "zh_CN");
        localeMap.put(Locale.US, "en_US");
    }

    public static SupportLocale getInstance() {
        return INSTANCE;
    }

    /**
     * The locales the platform offers, with their locale codes.
     */
    public Map<Locale, String> getLocaleMap() {
        return Collections.unmodifiableMap(localeMap);
    }
}
