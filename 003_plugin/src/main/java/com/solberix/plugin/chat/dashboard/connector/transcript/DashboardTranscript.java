/*
 * Holds one dashboard's parts as four separately set lists: filter conditions, and text, tab and
 * chart widget transcripts. Values go in only through setters and come out through getters. The
 * lists are stored and returned by reference, so if a caller changes a list it passed in, this
 * object changes too. Equality, hashing and the text form all walk the four lists in the same
 * fixed order, and each treats a null list as a value of its own.
 */
package com.solberix.plugin.chat.dashboard.connector.transcript;

import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;

import java.util.List;

/**
 * @description: 符合AI座舱阅读的文档格式
 */
public class DashboardTranscript {
    private List<QueryCondition> filterInfos;

    private List<TextWidgetTranscript> textWidgetInfos;

    private List<TabWidgetTranscript> tabWidgetInfos;

    private List<ChartWidgetTranscript> chartWidgetInfos;

    public List<QueryCondition> getFilterInfos() {
        return filterInfos;
    }

    public List<TextWidgetTranscript> getTextWidgetInfos() {
        return textWidgetInfos;
    }

    public List<TabWidgetTranscript> getTabWidgetInfos() {
        return tabWidgetInfos;
    }

    public List<ChartWidgetTranscript> getChartWidgetInfos() {
        return chartWidgetInfos;
    }

    public void setFilterInfos(List<QueryCondition> filterInfos) {
        this.filterInfos = filterInfos;
    }

    public void setTextWidgetInfos(List<TextWidgetTranscript> textWidgetInfos) {
        this.textWidgetInfos = textWidgetInfos;
    }

    public void setTabWidgetInfos(List<TabWidgetTranscript> tabWidgetInfos) {
        this.tabWidgetInfos = tabWidgetInfos;
    }

    public void setChartWidgetInfos(List<ChartWidgetTranscript> chartWidgetInfos) {
        this.chartWidgetInfos = chartWidgetInfos;
    }

    /**
     * Every field starts as null. All methods below handle null lists, so a new instance can be
     * compared, hashed and printed before any setter runs.
     */
    public DashboardTranscript() {
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof DashboardTranscript)) {
            return false;
        }
        DashboardTranscript other = (DashboardTranscript) o;
        // This calls canEqual on the other object to keep equality symmetric: a subclass that
        // narrows canEqual will refuse a plain DashboardTranscript even though this side's
        // instanceof check passed.
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$filterInfos = this.getFilterInfos();
        Object other$filterInfos = other.getFilterInfos();
        // Two null lists count as equal. Otherwise List.equals compares the lists element by
        // element in order, so the result depends on each element type's equals.
        if (this$filterInfos == null ? other$filterInfos != null : !this$filterInfos.equals(other$filterInfos)) {
            return false;
        }
        Object this$textWidgetInfos = this.getTextWidgetInfos();
        Object other$textWidgetInfos = other.getTextWidgetInfos();
        if (this$textWidgetInfos == null ? other$textWidgetInfos != null : !this$textWidgetInfos.equals(other$textWidgetInfos)) {
            return false;
        }
        Object this$tabWidgetInfos = this.getTabWidgetInfos();
        Object other$tabWidgetInfos = other.getTabWidgetInfos();
        if (this$tabWidgetInfos == null ? other$tabWidgetInfos != null : !this$tabWidgetInfos.equals(other$tabWidgetInfos)) {
            return false;
        }
        Object this$chartWidgetInfos = this.getChartWidgetInfos();
        Object other$chartWidgetInfos = other.getChartWidgetInfos();
        if (this$chartWidgetInfos == null ? other$chartWidgetInfos != null : !this$chartWidgetInfos.equals(other$chartWidgetInfos)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof DashboardTranscript;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $filterInfos = this.getFilterInfos();
        // Each step multiplies by 59, then adds the field's hash, or 43 for null. With all four
        // lists null the result goes 1, 102, 6061, 357642, 21100921. Large list hashes make the
        // int wrap around silently, and that is allowed.
        result = result * PRIME + ($filterInfos == null ? 43 : $filterInfos.hashCode());
        Object $textWidgetInfos = this.getTextWidgetInfos();
        result = result * PRIME + ($textWidgetInfos == null ? 43 : $textWidgetInfos.hashCode());
        Object $tabWidgetInfos = this.getTabWidgetInfos();
        result = result * PRIME + ($tabWidgetInfos == null ? 43 : $tabWidgetInfos.hashCode());
        Object $chartWidgetInfos = this.getChartWidgetInfos();
        result = result * PRIME + ($chartWidgetInfos == null ? 43 : $chartWidgetInfos.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Each list prints through its own toString, and a null field prints as the word null.
        return "DashboardTranscript(filterInfos=" + this.getFilterInfos() + ", textWidgetInfos=" + this.getTextWidgetInfos() + ", tabWidgetInfos=" + this.getTabWidgetInfos() + ", chartWidgetInfos=" + this.getChartWidgetInfos() + ")";
    }
}
