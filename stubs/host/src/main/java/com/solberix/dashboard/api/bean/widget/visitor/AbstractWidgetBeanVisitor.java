package com.solberix.dashboard.api.bean.widget.visitor;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.chart.VanChartWidgetBean;
import com.solberix.dashboard.api.bean.widget.combine.CombineWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.NumberControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.NumberWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.SingleSliderWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.ClearWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.ContentWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.FilterWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.ImageWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.QueryWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.ResetWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.WebWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.ListLabelWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringGroupBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringListControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.time.DateControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DateIntervalControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DatePaneControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.MonthControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.QuarterControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.time.TimeGroupBean;
import com.solberix.dashboard.api.bean.widget.control.time.YearControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.YearMonthIntervalWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.tree.TreeLabelWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.tree.TreeListBean;
import com.solberix.dashboard.api.bean.widget.control.tree.TreeWidgetBean;
import com.solberix.dashboard.api.bean.widget.custom.CustomWidgetBean;
import com.solberix.dashboard.api.bean.widget.detail.DetailWidgetBean;
import com.solberix.dashboard.api.bean.widget.export.ExcelReportWidgetBean;
import com.solberix.dashboard.api.bean.widget.freeze.FreezeWidgetBean;
import com.solberix.dashboard.api.bean.widget.multitab.MultiTabWidgetBean;
import com.solberix.dashboard.api.bean.widget.table.CrossTableBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;

/**
 * Host stand-in: the BI platform's AbstractWidgetBeanVisitor, with only the members the plug-in calls.
 * Each widget bean's accept calls the visit overload of its own class; every visit answers the
 * default value given at construction (null without one) until a subclass overrides it.
 */
public class AbstractWidgetBeanVisitor<T> {
    private final T defaultValue;

    public AbstractWidgetBeanVisitor() {
        this(null);
    }

    public AbstractWidgetBeanVisitor(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T visit(WidgetBean widgetBean) {
        return defaultValue;
    }

    public T visit(TableWidgetBean tableWidgetBean) {
        return defaultValue;
    }

    public T visit(VanChartWidgetBean vanChartWidgetBean) {
        return defaultValue;
    }

    public T visit(DetailWidgetBean detailWidgetBean) {
        return defaultValue;
    }

    public T visit(CrossTableBean crossTableBean) {
        return defaultValue;
    }

    public T visit(StringControlWidgetBean stringControlWidgetBean) {
        return defaultValue;
    }

    public T visit(StringListControlWidgetBean stringListControlWidgetBean) {
        return defaultValue;
    }

    public T visit(ListLabelWidgetBean listLabelWidgetBean) {
        return defaultValue;
    }

    public T visit(StringGroupBean stringGroupBean) {
        return defaultValue;
    }

    public T visit(SingleSliderWidgetBean singleSliderWidgetBean) {
        return defaultValue;
    }

    public T visit(NumberWidgetBean numberWidgetBean) {
        return defaultValue;
    }

    public T visit(NumberControlWidgetBean numberControlWidgetBean) {
        return defaultValue;
    }

    public T visit(YearControlBean yearControlBean) {
        return defaultValue;
    }

    public T visit(MonthControlBean monthControlBean) {
        return defaultValue;
    }

    public T visit(QuarterControlWidgetBean quarterControlWidgetBean) {
        return defaultValue;
    }

    public T visit(DateControlBean dateControlBean) {
        return defaultValue;
    }

    public T visit(DateIntervalControlBean dateIntervalControlBean) {
        return defaultValue;
    }

    public T visit(DatePaneControlBean datePaneControlBean) {
        return defaultValue;
    }

    public T visit(YearMonthIntervalWidgetBean yearMonthIntervalWidgetBean) {
        return defaultValue;
    }

    public T visit(TimeGroupBean timeGroupBean) {
        return defaultValue;
    }

    public T visit(TreeWidgetBean treeWidgetBean) {
        return defaultValue;
    }

    public T visit(TreeListBean treeListBean) {
        return defaultValue;
    }

    public T visit(TreeLabelWidgetBean treeLabelWidgetBean) {
        return defaultValue;
    }

    public T visit(FilterWidgetBean filterWidgetBean) {
        return defaultValue;
    }

    public T visit(QueryWidgetBean queryWidgetBean) {
        return defaultValue;
    }

    public T visit(ResetWidgetBean resetWidgetBean) {
        return defaultValue;
    }

    public T visit(ClearWidgetBean clearWidgetBean) {
        return defaultValue;
    }

    public T visit(ImageWidgetBean imageWidgetBean) {
        return defaultValue;
    }

    public T visit(ContentWidgetBean contentWidgetBean) {
        return defaultValue;
    }

    public T visit(WebWidgetBean webWidgetBean) {
        return defaultValue;
    }

    public T visit(ExcelReportWidgetBean excelReportWidgetBean) {
        return defaultValue;
    }

    public T visit(MultiTabWidgetBean multiTabWidgetBean) {
        return defaultValue;
    }

    public T visit(CombineWidgetBean combineWidgetBean) {
        return defaultValue;
    }

    public T visit(FreezeWidgetBean freezeWidgetBean) {
        return defaultValue;
    }

    public T visit(CustomWidgetBean customWidgetBean) {
        return defaultValue;
    }
}
