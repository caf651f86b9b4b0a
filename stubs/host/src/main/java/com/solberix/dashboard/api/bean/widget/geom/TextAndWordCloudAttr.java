package com.solberix.dashboard.api.bean.widget.geom;

import com.solberix.dashboard.api.bean.widget.geom.attr.text.TextAttr;

/**
 * Host stand-in: the BI platform's TextAndWordCloudAttr, with only the members the plug-in calls.
 */
public class TextAndWordCloudAttr extends GeomAttr {
    private TextAttr text;

    public TextAttr getText() {
        return text;
    }

    public void setText(TextAttr text) {
        this.text = text;
    }
}
