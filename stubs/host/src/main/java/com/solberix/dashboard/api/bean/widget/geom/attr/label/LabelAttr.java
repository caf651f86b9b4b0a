package com.solberix.dashboard.api.bean.widget.geom.attr.label;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's LabelAttr, with only the members the plug-in calls.
 */
public class LabelAttr {
    private List<String> dimensionIds = new ArrayList<>();
    private boolean labelValid;
    private boolean showMeasureSum;

    public List<String> getDimensionIds() {
        return dimensionIds;
    }

    public void setDimensionIds(List<String> dimensionIds) {
        this.dimensionIds = dimensionIds;
    }

    public boolean isLabelValid() {
        return labelValid;
    }

    public void setLabelValid(boolean labelValid) {
        this.labelValid = labelValid;
    }

    public boolean isShowMeasureSum() {
        return showMeasureSum;
    }

    public void setShowMeasureSum(boolean showMeasureSum) {
        this.showMeasureSum = showMeasureSum;
    }
    private boolean hasModified;

    public boolean isHasModified() {
        return hasModified;
    }

    public void setHasModified(boolean hasModified) {
        this.hasModified = hasModified;
    }

    private boolean auto;

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
