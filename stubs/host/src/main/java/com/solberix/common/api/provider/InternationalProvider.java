package com.solberix.common.api.provider;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Host stand-in: the BI platform's InternationalProvider. The host's locale files are not here, so
 * a text is its key.
 */
public class InternationalProvider {

    public String getLocalText(String key) {
        return key;
    }

    /**
     * The text of the key in the given locale; the stand-in has no translations and returns the
     * key.
     */
    public String getLocalText(Locale locale, String key) {
        return key;
    }

    /**
     * The text of the key in the given locale with its placeholders filled by the arguments; the
     * stand-in has no translations, so the key itself is the text.
     */
    public String getLocalText(Locale locale, String key, String[] args) {
        return args == null || args.length == 0 ? key : MessageFormat.format(key, (Object[]) args);
    }
}
