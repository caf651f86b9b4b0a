package com.solberix.dashboard.api.bean.widget.control.string;

/**
 * Host stand-in: the BI platform's StringControlOptions, with only the members the plug-in calls.
 */
public class StringControlOptions {
    private StringControlTextOptions textOptions;

    public StringControlTextOptions getTextOptions() {
        return textOptions;
    }

    public void setTextOptions(StringControlTextOptions textOptions) {
        this.textOptions = textOptions;
    }
}
