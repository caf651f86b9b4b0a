package com.fr.locale;

import host.HostTexts;

/**
 * Host stand-in: the BI platform's locale text provider. A text comes from the bundles that the
 * plug-in's locale finders name (host.HostTexts); the host's own locale files are not here, so
 * its keys are their own texts.
 */
public class InterProvider {

    public String getLocText(String key) {
        return HostTexts.text(null, key);
    }
}
