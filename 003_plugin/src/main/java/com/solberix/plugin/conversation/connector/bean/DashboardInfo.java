/*
 * Groups a dashboard's metadata with the data of its widgets and is carried inside
 * ConclusionRequestBean. It only stores what its setters receive. equals compares dashboard, then
 * widgetDatas, and hashCode folds them in the same order.
 */
package com.solberix.plugin.conversation.connector.bean;

import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;

import java.util.List;

public class DashboardInfo {
    private SubjectResourceMetaInfo dashboard;
    /**
     * Each entry is a WidgetDataInfo. List equality compares them pairwise, in order, through
     * WidgetDataInfo.equals, so widget order matters.
     */
    private List<WidgetDataInfo> widgetDatas;

    public SubjectResourceMetaInfo getDashboard() {
        return dashboard;
    }

    public List<WidgetDataInfo> getWidgetDatas() {
        return widgetDatas;
    }

    public void setDashboard(SubjectResourceMetaInfo dashboard) {
        this.dashboard = dashboard;
    }

    public void setWidgetDatas(List<WidgetDataInfo> widgetDatas) {
        this.widgetDatas = widgetDatas;
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) return true;
        if (!(o instanceof DashboardInfo)) return false;
        final DashboardInfo other = (DashboardInfo) o;
        // Asks the other object whether it accepts this one, so a subclass that overrides canEqual
        // is never equal to a plain DashboardInfo in either direction.
        if (!other.canEqual((Object) this)) return false;
        final Object this$dashboard = this.getDashboard();
        final Object other$dashboard = other.getDashboard();
        if (this$dashboard == null ? other$dashboard != null : !this$dashboard.equals(other$dashboard)) return false;
        final Object this$widgetDatas = this.getWidgetDatas();
        final Object other$widgetDatas = other.getWidgetDatas();
        if (this$widgetDatas == null ? other$widgetDatas != null : !this$widgetDatas.equals(other$widgetDatas))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DashboardInfo;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $dashboard = this.getDashboard();
        result = result * PRIME + ($dashboard == null ? 43 : $dashboard.hashCode());
        final Object $widgetDatas = this.getWidgetDatas();
        // With both fields null this yields 102*59+43 = 6061.
        result = result * PRIME + ($widgetDatas == null ? 43 : $widgetDatas.hashCode());
        return result;
    }

    public String toString() {
        return "DashboardInfo(dashboard=" + this.getDashboard() + ", widgetDatas=" + this.getWidgetDatas() + ")";
    }
}
