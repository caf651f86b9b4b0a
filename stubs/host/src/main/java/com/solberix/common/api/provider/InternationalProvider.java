package com.solberix.common.api.provider;

import host.HostTexts;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Host stand-in: the BI platform's InternationalProvider. A text comes from the bundles that the
 * plug-in's locale finders name (host.HostTexts); a key that none holds is its own text.
 */
public class InternationalProvider {

    public String getLocalText(String key) {
        return HostTexts.text(null, key);
    }

    /**
     * The text of the key in the given locale.
     */
    public String getLocalText(Locale locale, String key) {
        return HostTexts.text(locale, key);
    }

    /**
     * The text of the key in the given locale with its placeholders filled by the arguments.
     */
    public String getLocalText(Locale locale, String key, String[] args) {
        String text = HostTexts.text(locale, key);
        return args == null || args.length == 0 ? text : MessageFormat.format(text, (Object[]) args);
    }
}
