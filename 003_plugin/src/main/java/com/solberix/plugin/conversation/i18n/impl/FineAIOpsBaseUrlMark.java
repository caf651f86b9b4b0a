/*
 * Supplies a locale-specific URL template with two %s placeholders joined by a colon, then a
 * version path. Templates for three locales sit in a map; getValue uses the global locale, and
 * lookup falls back to US.
 */
package com.solberix.plugin.conversation.i18n.impl;

import com.solberix.cbb.utils.StringUtils;
import com.fr.general.locale.LocaleMark;
import com.fr.i18n.LanguageConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class FineAIOpsBaseUrlMark implements LocaleMark<String> {

    private final Map<Locale, String> map = new HashMap<>();

    public FineAIOpsBaseUrlMark() {
        map.put(Locale.CHINA, "%s:%s/v1");
        map.put(Locale.US, "%s:%s/v1/eng");
        map.put(Locale.TAIWAN, "%s:%s/v1/taiwan");
    }

    @Override
    public String getValue() {
        return getValueWithLocale(LanguageConfig.getInstance().getLocale());
    }

    @Override
    public @NotNull String getValueWithLocale(Locale locale) {
        // Unknown locales such as Locale.JAPAN, or empty entries, resolve to "%s:%s/v1/eng".
        return Optional.ofNullable(map.get(locale)).filter(StringUtils::isNotEmpty).orElse(map.get(Locale.US));
    }

}
