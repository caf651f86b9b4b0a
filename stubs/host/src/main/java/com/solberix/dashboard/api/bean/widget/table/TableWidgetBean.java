package com.solberix.dashboard.api.bean.widget.table;

import com.solberix.dashboard.api.bean.widget.AbstractWidgetBean;
import com.solberix.dashboard.api.bean.widget.chart.TemplateStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.bean.widget.parameter.WidgetParameterBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetQueryInfoBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetSaveExtraInfoBean;
import com.solberix.dashboard.api.bean.widget.setting.WidgetView;
import com.solberix.dashboard.api.bean.widget.setting.table.ViewAttrBean;
import com.solberix.dashboard.api.bean.widget.style.ChartBoundsBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: the BI platform's TableWidgetBean, with only the members the plug-in calls.
 */
public class TableWidgetBean extends AbstractWidgetBean {
    private Map<String, WidgetDimensionBean> dimensions = new HashMap<>();
    private List<WidgetMeasureBean> widgetMeasures = new ArrayList<>();
    private WidgetView view = new WidgetView();
    private WidgetSettingsBean settings = new WidgetSettingsBean();
    private Map<String, DimensionGroupIdBean> dimensionGroups = new HashMap<>();
    private List<String> resultFilter = new ArrayList<>();
    private WidgetSaveExtraInfoBean saveExtraInfo = new WidgetSaveExtraInfoBean();
    private TemplateStyleBean templateStyle;
    private ChartBoundsBean chartBounds;
    private int page;

    public Map<String, WidgetDimensionBean> getDimensions() {
        return dimensions;
    }

    public void setDimensions(Map<String, WidgetDimensionBean> dimensions) {
        this.dimensions = dimensions;
    }

    public List<WidgetMeasureBean> getWidgetMeasures() {
        return widgetMeasures;
    }

    public void setWidgetMeasures(List<WidgetMeasureBean> widgetMeasures) {
        this.widgetMeasures = widgetMeasures;
    }

    public WidgetView getView() {
        return view;
    }

    public void setView(WidgetView view) {
        this.view = view;
    }

    public WidgetSettingsBean getSettings() {
        return settings;
    }

    public void setSettings(WidgetSettingsBean settings) {
        this.settings = settings;
    }

    public Map<String, DimensionGroupIdBean> getDimensionGroups() {
        return dimensionGroups;
    }

    public void setDimensionGroups(Map<String, DimensionGroupIdBean> dimensionGroups) {
        this.dimensionGroups = dimensionGroups;
    }

    public List<String> getResultFilter() {
        return resultFilter;
    }

    public void setResultFilter(List<String> resultFilter) {
        this.resultFilter = resultFilter;
    }

    public WidgetSaveExtraInfoBean getSaveExtraInfo() {
        return saveExtraInfo;
    }

    public void setSaveExtraInfo(WidgetSaveExtraInfoBean saveExtraInfo) {
        this.saveExtraInfo = saveExtraInfo;
    }

    public TemplateStyleBean getTemplateStyle() {
        return templateStyle;
    }

    public void setTemplateStyle(TemplateStyleBean templateStyle) {
        this.templateStyle = templateStyle;
    }

    public ChartBoundsBean getChartBounds() {
        return chartBounds;
    }

    public void setChartBounds(ChartBoundsBean chartBounds) {
        this.chartBounds = chartBounds;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public TableWidgetBean clone() {
        return (TableWidgetBean) super.clone();
    }

    private WidgetQueryInfoBean queryInfo;

    public WidgetQueryInfoBean getQueryInfo() {
        return queryInfo;
    }

    public void setQueryInfo(WidgetQueryInfoBean queryInfo) {
        this.queryInfo = queryInfo;
    }

    private List<WidgetBeanField> newFields;

    public List<WidgetBeanField> getNewFields() {
        return newFields;
    }

    public void setNewFields(List<WidgetBeanField> newFields) {
        this.newFields = newFields;
    }

    private long timeStamp;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    private List<WidgetParameterBean> widgetParameters;

    public List<WidgetParameterBean> getWidgetParameters() {
        return widgetParameters;
    }

    public void setWidgetParameters(List<WidgetParameterBean> widgetParameters) {
        this.widgetParameters = widgetParameters;
    }

    private ViewAttrBean viewAttr;

    public ViewAttrBean getViewAttr() {
        return viewAttr;
    }

    public void setViewAttr(ViewAttrBean viewAttr) {
        this.viewAttr = viewAttr;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(AbstractWidgetBeanVisitor<? super T> visitor) {
        return (T) visitor.visit(this);
    }

    /**
     * The page counts along the x and y axes of a table.
     */
    private int xPage;

    private int yPage;

    public int getxPage() {
        return xPage;
    }

    public void setxPage(int xPage) {
        this.xPage = xPage;
    }

    public int getyPage() {
        return yPage;
    }

    public void setyPage(int yPage) {
        this.yPage = yPage;
    }
}
