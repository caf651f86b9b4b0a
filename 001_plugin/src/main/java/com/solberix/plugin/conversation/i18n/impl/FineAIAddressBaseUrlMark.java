/*
 * Supplies a locale-specific base-URL format string with a single %s placeholder for the caller to
 * fill, picking the path suffix from the platform's configured language.
 */
package com.solberix.plugin.conversation.i18n.impl;

import com.solberix.cbb.utils.StringUtils;
import com.fr.general.locale.LocaleMark;
import com.fr.i18n.LanguageConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class FineAIAddressBaseUrlMark implements LocaleMark<String> {

    private final Map<Locale, String> map = new HashMap<>();

    public FineAIAddressBaseUrlMark() {
        map.put(Locale.CHINA, "%s/v1");
        map.put(Locale.US, "%s/v1/eng");
        map.put(Locale.TAIWAN, "%s/v1/taiwan");
    }

    @Override
    public String getValue() {
        return getValueWithLocale(LanguageConfig.getInstance().getLocale());
    }

    @Override
    public String getValueWithLocale(Locale locale) {
        // Locales other than the three exact keys fall back to the US format, e.g. Locale.JAPAN
        // gives "%s/v1/eng".
        return Optional.ofNullable(map.get(locale)).filter(StringUtils::isNotEmpty).orElse(map.get(Locale.US));
    }
}
