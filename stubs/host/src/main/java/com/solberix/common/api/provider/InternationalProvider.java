package com.solberix.common.api.provider;

/**
 * Host stand-in: the BI platform's InternationalProvider. The host's locale files are not here, so
 * a text is its key.
 */
public class InternationalProvider {

    public String getLocalText(String key) {
        return key;
    }
}
