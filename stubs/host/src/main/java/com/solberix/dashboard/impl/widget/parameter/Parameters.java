package com.solberix.dashboard.impl.widget.parameter;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Host stand-in: the BI platform's Parameters, with only the members the plug-in calls.
 */
public class Parameters {

    private final Locale locale;

    private final Hashtable<String, String[]> refer;

    /**
     * No locale and no referred parameters.
     */
    public Parameters() {
        this(null, new Hashtable<>());
    }

    private Parameters(Locale locale, Hashtable<String, String[]> refer) {
        this.locale = locale;
        this.refer = refer;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Filter values by parameter name.
     */
    public Hashtable<String, String[]> getRefer() {
        return refer;
    }

    public static class Builder {

        private Locale locale;

        private Hashtable<String, String[]> refer = new Hashtable<>();

        public Builder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder setRefer(Hashtable<String, String[]> refer) {
            this.refer = refer;
            return this;
        }

        public Parameters build() {
            return new Parameters(locale, refer);
        }
    }
}
