package com.fr.locale;

/**
 * Host stand-in: the BI platform's locale text provider. The host's locale files are not here, so
 * a text is its key.
 */
public class InterProvider {

    public String getLocText(String key) {
        return key;
    }
}
