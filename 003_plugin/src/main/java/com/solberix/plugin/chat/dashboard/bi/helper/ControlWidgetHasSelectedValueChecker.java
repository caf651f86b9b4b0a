/*
 * Answers whether a widget currently carries a selection; the visitor picks the visit overload
 * that matches the widget's concrete type. Tables, charts, buttons, media, containers, groups and
 * custom widgets always answer false. Each control widget answers true only when its value holder
 * is non-null and that holder actually holds something: a non-empty collection, a non-null single
 * value, or at least one interval bound. A null holder always yields false, so the method never
 * dereferences it.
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
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

/**
 * 检查选择组件是否已经有选择的值
 */
public class ControlWidgetHasSelectedValueChecker extends AbstractWidgetBeanVisitor<Boolean> {

    /**
     * Data display widgets have no selection of their own, so they always report none.
     */
    @Override
    public Boolean visit(TableWidgetBean tableWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(VanChartWidgetBean chartWidgetBean) {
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
     * A string control counts as selected only when it has at least one chosen item; an empty or
     * null item list means nothing is selected.
     */
    @Override
    public Boolean visit(StringControlWidgetBean stringControlWidgetBean) {
        return stringControlWidgetBean.getValue() != null && CollectionUtils.isNotEmpty(stringControlWidgetBean.getValue().getValue());
    }

    @Override
    public Boolean visit(SingleSliderWidgetBean singleSliderWidgetBean) {
        // Negative bounds act as unset: min -5 and max -1 give false, while min -5 and max 0 give
        // true because one bound is at least 0.
        return singleSliderWidgetBean.getValue() != null && (singleSliderWidgetBean.getValue().getMax() >= 0 || singleSliderWidgetBean.getValue().getMin() >= 0);
    }

    @Override
    public Boolean visit(YearControlBean yearControlBean) {
        // Single-value time controls (year, month, quarter, date, date pane) count as selected
        // once their inner value is non-null.
        return yearControlBean.getValue() != null && yearControlBean.getValue().getValue() != null;
    }

    @Override
    public Boolean visit(MonthControlBean monthControlBean) {
        return monthControlBean.getValue() != null && monthControlBean.getValue().getValue() != null;
    }

    @Override
    public Boolean visit(QuarterControlWidgetBean quarterControlWidgetBean) {
        return quarterControlWidgetBean.getValue() != null && quarterControlWidgetBean.getValue().getValue() != null;
    }

    @Override
    public Boolean visit(TreeWidgetBean treeWidgetBean) {
        // For tree widgets the value itself is the selection container, so it must be both
        // non-null and non-empty.
        return treeWidgetBean.getValue() != null && !treeWidgetBean.getValue().isEmpty();
    }

    @Override
    public Boolean visit(DateControlBean dateControlBean) {
        return dateControlBean.getValue() != null && dateControlBean.getValue().getValue() != null;
    }

    @Override
    public Boolean visit(DateIntervalControlBean dateIntervalControlBean) {
        // An interval with only a start or only an end still counts as selected; both bounds must
        // be null for false.
        return dateIntervalControlBean.getValue() != null && (dateIntervalControlBean.getValue().getStart() != null || dateIntervalControlBean.getValue().getEnd() != null);
    }

    @Override
    public Boolean visit(DatePaneControlBean datePaneControlBean) {
        return datePaneControlBean.getValue() != null && datePaneControlBean.getValue().getValue() != null;
    }

    @Override
    public Boolean visit(YearMonthIntervalWidgetBean yearMonthIntervalWidgetBean) {
        return yearMonthIntervalWidgetBean.getValue() != null && (yearMonthIntervalWidgetBean.getValue().getStart() != null || yearMonthIntervalWidgetBean.getValue().getEnd() != null);
    }

    @Override
    public Boolean visit(ListLabelWidgetBean listLabelWidgetBean) {
        return listLabelWidgetBean.getValue() != null && CollectionUtils.isNotEmpty(listLabelWidgetBean.getValue().getValue());
    }

    @Override
    public Boolean visit(TreeLabelWidgetBean listLabelWidgetBean) {
        // Unlike the list label, the tree label's value is itself the collection, so it is checked
        // directly with no inner getValue.
        return listLabelWidgetBean.getValue() != null && CollectionUtils.isNotEmpty(listLabelWidgetBean.getValue());
    }

    @Override
    public Boolean visit(TreeListBean treeListBean) {
        return treeListBean.getValue() != null && !treeListBean.getValue().isEmpty();
    }

    @Override
    public Boolean visit(StringListControlWidgetBean bean) {
        return bean.getValue() != null && CollectionUtils.isNotEmpty(bean.getValue().getValue());
    }


    @Override
    public Boolean visit(NumberWidgetBean numberWidgetBean) {
        // Here any non-null value counts as a selection, with no check on its contents.
        return numberWidgetBean.getValue() != null;
    }


    @Override
    public Boolean visit(NumberControlWidgetBean numberControlWidgetBean) {
        // The number control needs a non-empty inner list, so a holder with an empty list answers
        // false.
        return numberControlWidgetBean.getValue() != null && CollectionUtils.isNotEmpty(numberControlWidgetBean.getValue().getValue());
    }


    @Override
    public Boolean visit(FilterWidgetBean numberWidgetBean) {
        // The filter widget is treated like the plain number widget: a non-null value alone means
        // selected.
        return numberWidgetBean.getValue() != null;
    }

    /**
     * Query, reset and clear act as buttons and hold no value, so they always answer false.
     */
    @Override
    public Boolean visit(QueryWidgetBean queryWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(ResetWidgetBean resetWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(ClearWidgetBean clearWidgetBean) {
        return false;
    }

    /**
     * Image, content, web and Excel report widgets show content only and never hold a selection.
     */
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
    public Boolean visit(ExcelReportWidgetBean widgetBean) {
        return false;
    }

    /**
     * Containers such as multi-tab and combine widgets answer false for themselves and do not
     * inspect their child widgets.
     */
    @Override
    public Boolean visit(MultiTabWidgetBean multiTabWidgetBean) {
        return false;
    }

    @Override
    public Boolean visit(CombineWidgetBean combineWidgetBean) {
        return false;
    }

    /**
     * Time and string groups also answer false, even though they group control widgets.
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
     * Custom widgets are never treated as having a selection.
     */
    @Override
    public Boolean visit(CustomWidgetBean customWidgetBean) {
        return false;
    }
}
