/*
 * Turns the current value of a dashboard control widget into one localized sentence, returned as
 * an Optional that is empty when there is nothing to describe. Each visit overload strips HTML
 * tags from the widget name. It then hands the name and the widget's value to one of four helpers:
 * string selections, number ranges, single time slots or time intervals. String controls use the
 * select-value template, while numbers and both kinds of time use the range template with a lower
 * and an upper bound. Time values pass through DateFilterTranslator to get Calendar bounds, which
 * getTimeString formats through DateTimeUtil; the class declares no fields of its own.
 */
package com.solberix.plugin.chat.dashboard.util;

import com.solberix.cbb.utils.StringUtils;
import com.solberix.common.api.datasource.parameter.value.parser.SingleDateSlotValue;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.dashboard.api.bean.widget.control.number.NumberWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.SingleSliderWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.ListLabelWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringGroupBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringListControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringSelectedValue;
import com.solberix.dashboard.api.bean.widget.control.time.AbstractTimeControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DateControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DateIntervalControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DatePaneControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.MonthControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.QuarterControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.time.YearControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.YearMonthIntervalWidgetBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateRangeValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateValueWrapperBean;
import com.solberix.dashboard.api.bean.widget.filter.value.number.NumberValue;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;
import com.solberix.dashboard.impl.widget.parser.filter.DateFilterTranslator;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.conversation.i18n.utils.I18nTemplateUtil;
import com.solberix.plugin.conversation.util.DateTimeUtil;

import java.util.Calendar;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * 将controller的值写入描述文字中
 *
 */
public class ControllerToDescriptionVisitor extends AbstractWidgetBeanVisitor<Optional<String>> {

    /**
     * Passes an empty Optional to the base visitor constructor; widget types with no override here
     * are left to the base class.
     */
    public ControllerToDescriptionVisitor() {
        super(Optional.empty());
    }


    @Override
    public Optional<String> visit(StringControlWidgetBean stringControlWidgetBean) {
        // The name is cleaned of HTML tags before the helper's blank check, so a name that is
        // blank after removeHtmlTags gives an empty result.
        return dealWithStringController(DashboardBIInfoHelper.removeHtmlTags(stringControlWidgetBean.getName()), stringControlWidgetBean.getValue());
    }

    /**
     * 处理字符串类型筛选
     */
    private Optional<String> dealWithStringController(String controllerName, StringSelectedValue value) {
        // The result is empty when there is no selection or the cleaned name is blank. Otherwise
        // the selected values are joined with commas, so a selection of A and B renders the
        // template with the name and "A,B".
        if (value == null
                || StringUtils.isBlank(controllerName)
        ) {
            return Optional.empty();
        }
        return Optional.of(I18nTemplateUtil.render(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Widget_Transcribed_Info_Select_value"), controllerName, String.join(",", value.getValue())));
    }

    @Override
    public Optional<String> visit(SingleSliderWidgetBean singleSliderWidgetBean) {
        NumberValue value = singleSliderWidgetBean.getValue();
        return dealWithNumRange(DashboardBIInfoHelper.removeHtmlTags(singleSliderWidgetBean.getName()), value);
    }

    /**
     * 处理数值范围筛选
     */
    private Optional<String> dealWithNumRange(String controllerName, NumberValue value) {
        // A missing value or a blank name yields empty. Min and max are rendered through
        // String.valueOf, in that order, into the range template.
        if (value == null || StringUtils.isBlank(controllerName)) {
            return Optional.empty();
        }
        return Optional.of(I18nTemplateUtil.render(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Widget_Transcribed_Info_Select_Range"), controllerName, String.valueOf(value.getMin()), String.valueOf(value.getMax())));

    }

    @Override
    public Optional<String> visit(YearControlBean yearControlBean) {
        return dealWithSingleTime(DashboardBIInfoHelper.removeHtmlTags(yearControlBean.getName()), yearControlBean);
    }

    /**
     * 处理单一时间类组件
     */
    private Optional<String> dealWithSingleTime(String controllerName, AbstractTimeControlBean<DateValueWrapperBean<?>> controlBean) {
        // This path is shared by the year, month, quarter, date and date-pane controls. The
        // translated slot's left and right Calendars become the start and end of the range
        // sentence. A missing bound prints as an empty string through getTimeString, so a slot
        // with only a left bound still renders, with a blank end.
        if (controlBean == null
                || StringUtils.isBlank(controllerName)
        ) {
            return Optional.empty();
        }
        SingleDateSlotValue singleDateSlotValue = DateFilterTranslator.translateDateFilterBean(controlBean.getValue());
        return Optional.of(I18nTemplateUtil.render(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Widget_Transcribed_Info_Select_Range")
                , controllerName, getTimeString(singleDateSlotValue.getLeft()), getTimeString(singleDateSlotValue.getRight())));

    }

    @Override
    public Optional<String> visit(MonthControlBean monthControlBean) {
        return dealWithSingleTime(DashboardBIInfoHelper.removeHtmlTags(monthControlBean.getName()), monthControlBean);
    }

    @Override
    public Optional<String> visit(QuarterControlWidgetBean quarterControlWidgetBean) {
        return dealWithSingleTime(DashboardBIInfoHelper.removeHtmlTags(quarterControlWidgetBean.getName()), quarterControlWidgetBean);
    }

    @Override
    public Optional<String> visit(DateControlBean dateControlBean) {
        return dealWithSingleTime(DashboardBIInfoHelper.removeHtmlTags(dateControlBean.getName()), dateControlBean);
    }

    @Override
    public Optional<String> visit(DateIntervalControlBean dateIntervalControlBean) {
        return dealWithRangeTime(DashboardBIInfoHelper.removeHtmlTags(dateIntervalControlBean.getName()), dateIntervalControlBean);
    }

    /**
     * 处理有时间范围组件
     */
    private Optional<String> dealWithRangeTime(String controllerName, AbstractTimeControlBean<DateRangeValueBean> timeRangeController) {
        // Only a null range value yields empty here. Start and end are each translated to their
        // own slot, and the outer bounds are used: the left of the start slot and the right of the
        // end slot. The sentence therefore spans the whole interval.
        DateRangeValueBean value = timeRangeController.getValue();
        if (value == null) {
            return Optional.empty();
        }
        SingleDateSlotValue start = DateFilterTranslator.translateDateFilterBean(value.getStart());
        SingleDateSlotValue end = DateFilterTranslator.translateDateFilterBean(value.getEnd());
        return Optional.of(I18nTemplateUtil.render(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Widget_Transcribed_Info_Select_Range"),
                controllerName, getTimeString(start.getLeft()), getTimeString(end.getRight())));
    }

    /**
     * A null bound maps to an empty string so the template still renders. Otherwise the Calendar's
     * epoch milliseconds are formatted by DateTimeUtil.
     */
    private String getTimeString(@Nullable Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        return DateTimeUtil.formatTimestamp(calendar.getTimeInMillis());
    }

    @Override
    public Optional<String> visit(DatePaneControlBean datePaneControlBean) {
        // The date pane holds a single date value, so it takes the same single-slot path as the
        // date control.
        return dealWithSingleTime(DashboardBIInfoHelper.removeHtmlTags(datePaneControlBean.getName()), datePaneControlBean);
    }

    @Override
    public Optional<String> visit(YearMonthIntervalWidgetBean yearMonthIntervalWidgetBean) {
        // Year-month intervals share the date-interval path because both hold a DateRangeValueBean
        // with start and end.
        return dealWithRangeTime(DashboardBIInfoHelper.removeHtmlTags(yearMonthIntervalWidgetBean.getName()), yearMonthIntervalWidgetBean);
    }

    @Override
    public Optional<String> visit(ListLabelWidgetBean listLabelWidgetBean) {
        return dealWithStringController(DashboardBIInfoHelper.removeHtmlTags(listLabelWidgetBean.getName()), listLabelWidgetBean.getValue());
    }

    @Override
    public Optional<String> visit(StringListControlWidgetBean bean) {
        // List controls render through the same select-value template as plain string controls,
        // with the values joined by commas.
        return dealWithStringController(DashboardBIInfoHelper.removeHtmlTags(bean.getName()), bean.getValue());
    }

    @Override
    public Optional<String> visit(NumberWidgetBean numberWidgetBean) {
        // Number controls use the same min/max range sentence as the single slider.
        return dealWithNumRange(DashboardBIInfoHelper.removeHtmlTags(numberWidgetBean.getName()), numberWidgetBean.getValue());
    }

    @Override
    public Optional<String> visit(StringGroupBean stringGroupBean) {
        // String group controls render with the same select-value template as the other string
        // controls.
        return dealWithStringController(DashboardBIInfoHelper.removeHtmlTags(stringGroupBean.getName()), stringGroupBean.getValue());
    }
}
