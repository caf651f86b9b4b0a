package com.solberix.dashboard.api.bean.widget.setting;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's WidgetView, with only the members the plug-in calls.
 */
public class WidgetView {
    private List<String> dimension = new ArrayList<>();
    private List<String> views = new ArrayList<>();

    public List<String> getDimension() {
        return dimension;
    }

    public void setDimension(List<String> dimension) {
        this.dimension = dimension;
    }

    public List<String> getViews() {
        return views;
    }

    public void setViews(List<String> views) {
        this.views = views;
    }

    private List<String> cols = new ArrayList<>();

    public List<String> getCols() {
        return cols;
    }

    public void setCols(List<String> cols) {
        this.cols = cols;
    }
}
