package com.solberix.dashboard.api.bean.widget.geom.attr.text;

import java.util.List;

/**
 * Host stand-in: the BI platform's TextAttr, with only the members the plug-in calls.
 */
public class TextAttr {
    private String content;
    private List<String> dimensionIds;
    private boolean hasModified;
    private boolean customizedPreset;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getDimensionIds() {
        return dimensionIds;
    }

    public void setDimensionIds(List<String> dimensionIds) {
        this.dimensionIds = dimensionIds;
    }

    public boolean isHasModified() {
        return hasModified;
    }

    public void setHasModified(boolean hasModified) {
        this.hasModified = hasModified;
    }

    public boolean isCustomizedPreset() {
        return customizedPreset;
    }

    public void setCustomizedPreset(boolean customizedPreset) {
        this.customizedPreset = customizedPreset;
    }

    private String defaultContent;

    public String getDefaultContent() {
        return defaultContent;
    }

    public void setDefaultContent(String defaultContent) {
        this.defaultContent = defaultContent;
    }
    private boolean auto;

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }
}
