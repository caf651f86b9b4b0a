/*
 * Answers, for each dashboard widget type, whether it counts as a control widget. Widgets that
 * carry a user selection answer true: text, list, label, tree, number, slider, and the date,
 * month, quarter, year and interval controls. The filter and query widgets also answer true.
 * Tables, charts, detail and cross tables, reset and clear, images, content, web, export,
 * multi-tab, combine, the time and string group beans, freeze and custom widgets give false. Every
 * visit ignores its argument and returns a constant, so the answer depends only on which overload
 * the widget's type selects.
 */
package com.solberix.plugin.chat.dashboard.bi.helper;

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
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

/**
 * No constructor is declared, so the superclass's no-argument constructor runs. Any widget type
 * without an override here gets whatever the superclass visit returns for it.
 */
public class IsControlWidgetChecker extends AbstractWidgetBeanVisitor<Boolean> {

    /**
     * Literals autobox through Boolean.valueOf, so each override here returns one of the two
     * cached Boolean constants and never null.
     */
    @Override
    public Boolean visit(TableWidgetBean tableWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(VanChartWidgetBean vanChartWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(DetailWidgetBean detailWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(CrossTableBean crossTableBean) {
        return false;
    }

    /**
     * Each selection control from here on answers true. Most of them are types
     * ControlWidgetSelectedValueExtractor formats a value for. Tree label, filter and query also
     * pass this check but have no override in the extractor, so they get its superclass result
     * there.
     */
    @Override
    public Boolean visit(StringControlWidgetBean stringControlWidgetBean) {
        return true;
    }

    @Override
    public Boolean visit(SingleSliderWidgetBean singleSliderWidgetBean) {
        return true;
    }

    @Override
    public Boolean visit(YearControlBean yearControlBean) {
        return true;
    }

    @Override
    public Boolean visit(MonthControlBean monthControlBean) {
        return true;
    }

    @Override
    public Boolean visit(QuarterControlWidgetBean quarterControlWidgetBean) {
        return true;
    }

    @Override
    public Boolean visit(TreeWidgetBean treeWidgetBean) {
        return true;
    }

    @Override
    public Boolean visit(DateControlBean dateControlBean) {
        return true;
    }

    @Override
    public Boolean visit(DateIntervalControlBean dateIntervalControlBean) {
        return true;
    }

    @Override
    public Boolean visit(DatePaneControlBean datePaneControlBean) {
        return true;
    }

    @Override
    public Boolean visit(YearMonthIntervalWidgetBean yearMonthIntervalWidgetBean) {
        return true;
    }

    @Override
    public Boolean visit(ListLabelWidgetBean listLabelWidgetBean) {
        return true;
    }

    @Override
    public Boolean visit(NumberControlWidgetBean numberControlWidgetBean) {
        return true;
    }

    /**
     * True here, although the value extractor has no override for this type.
     */
    @Override
    public Boolean visit(TreeLabelWidgetBean treeLabelWidgetBean) {
        return true;
    }

    @Override
    public Boolean visit(TreeListBean treeListBean) {
        return true;
    }

    @Override
    public Boolean visit(StringListControlWidgetBean stringListControlWidgetBean) {
        return true;
    }

    @Override
    public Boolean visit(NumberWidgetBean numberWidgetBean) {
        return true;
    }

    /**
     * Filter and query widgets count as controls even though the extractor has no override for
     * either of them.
     */
    @Override
    public Boolean visit(FilterWidgetBean filterWidgetBean) {
        return true;
    }

    @Override
    public Boolean visit(QueryWidgetBean queryWidgetBean) {
        return true;
    }

    /**
     * Reset and clear answer false, unlike the filter and query widgets just above, even though
     * all four sit in the same package.
     */
    @Override
    public Boolean visit(ResetWidgetBean resetWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(ClearWidgetBean clearWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(ImageWidgetBean imageWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(ContentWidgetBean contentWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(WebWidgetBean webWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(ExcelReportWidgetBean excelReportWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(MultiTabWidgetBean multiTabWidgetBean) {
        return false;
    }

    /**
     * Multi-tab, combine, the group beans and freeze answer false for the bean itself; this
     * visitor reads nothing inside them.
     */
    @Override
    public Boolean visit(CombineWidgetBean combineWidgetBean) {
        return false;
    }

    /**
     * TimeGroupBean and StringGroupBean answer false even though their packages sit with the time
     * and string controls that answer true.
     */
    @Override
    public Boolean visit(TimeGroupBean timeGroupBean) {
        return false;
    }

    @Override
    public Boolean visit(StringGroupBean stringGroupBean) {
        return false;
    }

    @Override
    public Boolean visit(FreezeWidgetBean freezeWidgetBean) {
        return false;
    }

    /**
     * Custom widgets give false whatever they contain, since the argument is never read.
     */
    @Override
    public Boolean visit(CustomWidgetBean customWidgetBean) {
        return false;
    }
}
