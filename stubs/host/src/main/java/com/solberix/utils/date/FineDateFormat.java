package com.solberix.utils.date;

/**
 * Host stand-in: the BI platform's FineDateFormat, with only the members the plug-in calls.
 */
public enum FineDateFormat {
    YMDHMS("yyyy-MM-dd HH:mm:ss");

    private final String format;

    FineDateFormat(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
