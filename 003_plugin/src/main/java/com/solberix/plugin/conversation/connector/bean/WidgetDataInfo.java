/*
 * Describes one dashboard widget for a conclusion request: its id, name, description and row data,
 * held in DashboardInfo's widgetDatas list. The class is a plain mutable holder with no
 * constructor logic, so all four fields start null. equals walks the fields in declaration order,
 * returns false at the first that differs, and treats null as equal only to null. hashCode folds
 * the same four fields in the same order, so equal widgets hash alike. Because DashboardInfo
 * compares its list with List.equals, these methods decide whether two dashboards count as equal.
 */
package com.solberix.plugin.conversation.connector.bean;

import com.solberix.plugin.conversation.bean.copilot.ChartRowDataBean;

public class WidgetDataInfo {
    /**
     * Compared as a plain string, so two widgets with the same id are still unequal if any other
     * field differs.
     */
    private String widgetId;
    private String widgetName;
    private String widgetDescription;
    private ChartRowDataBean widgetData;

    public String getWidgetId() {
        return widgetId;
    }

    public String getWidgetName() {
        return widgetName;
    }

    public String getWidgetDescription() {
        return widgetDescription;
    }

    public ChartRowDataBean getWidgetData() {
        return widgetData;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }

    public void setWidgetName(String widgetName) {
        this.widgetName = widgetName;
    }

    public void setWidgetDescription(String widgetDescription) {
        this.widgetDescription = widgetDescription;
    }

    public void setWidgetData(ChartRowDataBean widgetData) {
        this.widgetData = widgetData;
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) return true;
        if (!(o instanceof WidgetDataInfo)) return false;
        final WidgetDataInfo other = (WidgetDataInfo) o;
        // canEqual is asked of the other object, so a subclass that overrides it cannot equal a
        // plain WidgetDataInfo from either side.
        if (!other.canEqual((Object) this)) return false;
        final Object this$widgetId = this.getWidgetId();
        final Object other$widgetId = other.getWidgetId();
        if (this$widgetId == null ? other$widgetId != null : !this$widgetId.equals(other$widgetId)) return false;
        final Object this$widgetName = this.getWidgetName();
        final Object other$widgetName = other.getWidgetName();
        if (this$widgetName == null ? other$widgetName != null : !this$widgetName.equals(other$widgetName))
            return false;
        final Object this$widgetDescription = this.getWidgetDescription();
        final Object other$widgetDescription = other.getWidgetDescription();
        if (this$widgetDescription == null ? other$widgetDescription != null : !this$widgetDescription.equals(other$widgetDescription))
            return false;
        final Object this$widgetData = this.getWidgetData();
        final Object other$widgetData = other.getWidgetData();
        if (this$widgetData == null ? other$widgetData != null : !this$widgetData.equals(other$widgetData))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof WidgetDataInfo;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $widgetId = this.getWidgetId();
        result = result * PRIME + ($widgetId == null ? 43 : $widgetId.hashCode());
        final Object $widgetName = this.getWidgetName();
        result = result * PRIME + ($widgetName == null ? 43 : $widgetName.hashCode());
        final Object $widgetDescription = this.getWidgetDescription();
        result = result * PRIME + ($widgetDescription == null ? 43 : $widgetDescription.hashCode());
        final Object $widgetData = this.getWidgetData();
        result = result * PRIME + ($widgetData == null ? 43 : $widgetData.hashCode());
        // With all four fields null the hash is 21100921, following the same chain as the other
        // four-field bean here: 102, 6061, 357642, then 21100921.
        return result;
    }

    public String toString() {
        return "WidgetDataInfo(widgetId=" + this.getWidgetId() + ", widgetName=" + this.getWidgetName() + ", widgetDescription=" + this.getWidgetDescription() + ", widgetData=" + this.getWidgetData() + ")";
    }
}
