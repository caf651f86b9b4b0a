/*
 * Turns the current selection of a dashboard control widget into a flat list of strings, with one
 * visit method per widget type. Text and list controls return the selected strings, and tree
 * controls return the values of their selection map. Number controls return a max-then-min pair,
 * and date controls return one formatted string per date. Every date-based visit goes through
 * getValueFromDateValueWrapperBean, which picks the dynamic or static branch by the wrapper's
 * runtime class and applies the matching formatter. Range controls call it once for the start and
 * once for the end and join the two lists.
 */
package com.solberix.plugin.chat.dashboard.bi.helper;

import com.solberix.dashboard.api.bean.widget.control.number.NumberControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.NumberSelectedValue;
import com.solberix.dashboard.api.bean.widget.control.number.NumberWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.SingleSliderWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.ListLabelWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringListControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringSelectedValue;
import com.solberix.dashboard.api.bean.widget.control.time.DateControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DateIntervalControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DatePaneControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.MonthControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.QuarterControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.time.YearControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.YearMonthIntervalWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.tree.TreeListBean;
import com.solberix.dashboard.api.bean.widget.control.tree.TreeWidgetBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateDynamicValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateDynamicValueWrapperBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateRangeValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueWrapperBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateValueWrapperBean;
import com.solberix.dashboard.api.bean.widget.filter.value.number.NumberValue;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ControlWidgetSelectedValueExtractor extends AbstractWidgetBeanVisitor<List<String>> {

    /**
     * Collections.emptyList() is an immutable shared list, so whatever receives it here cannot add
     * to it; the visits below return the same kind of list when a control has nothing selected.
     */
    public ControlWidgetSelectedValueExtractor() {
        super(Collections.emptyList());
    }

    @Override
    public List<String> visit(StringControlWidgetBean stringControlWidgetBean) {
        // A control with nothing selected has a null value here, and that case gives an empty list
        // rather than null.
        StringSelectedValue stringSelectedValue = stringControlWidgetBean.getValue();
        if(stringSelectedValue!=null) {
            return stringSelectedValue.getValue();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<String> visit(SingleSliderWidgetBean singleSliderWidgetBean) {
        // The pair is ordered max first, then min, so index 0 is the upper bound; String.valueOf
        // does the formatting, so the text follows whatever type getMax and getMin return.
        NumberValue value = singleSliderWidgetBean.getValue();
        if(value!=null ) {
            return Arrays.asList(String.valueOf(value.getMax()), String.valueOf(value.getMin()));
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<String> visit(YearControlBean yearControlBean) {
        final DateValueWrapperBean<?> value = yearControlBean.getValue();
        return getValueFromDateValueWrapperBean(value, DateDynamicValueBean::getYear, DateStaticValueBean::getYear);
    }

    /**
     * Chooses the formatter by the wrapper's runtime class. For a DateDynamicValueWrapperBean, the
     * inner value is cast and passed to dynamicValueExtractor. For a DateStaticValueWrapperBean,
     * its value goes to staticValueExtractor. Anything else gives an empty list, and that includes
     * null, since instanceof is false for null. A matching wrapper yields exactly one string.
     */
    @NotNull
    private static List<String> getValueFromDateValueWrapperBean(
            DateValueWrapperBean<?> value, Function<DateDynamicValueBean, String> dynamicValueExtractor, Function<DateStaticValueBean, String> staticValueExtractor) {
        if (value instanceof DateDynamicValueWrapperBean){
            DateDynamicValueBean dynamicValueBean = (DateDynamicValueBean)value.getValue();
            return Collections.singletonList(dynamicValueExtractor.apply(dynamicValueBean));
        } else if(value instanceof DateStaticValueWrapperBean) {
            DateStaticValueWrapperBean staticValueWrapperBean = (DateStaticValueWrapperBean) value;
            return Collections.singletonList(staticValueExtractor.apply(staticValueWrapperBean.getValue()));
        } else {
            return Collections.emptyList();
        }

    }

    @Override
    public List<String> visit(MonthControlBean monthControlBean) {
        DateValueWrapperBean<?> value = monthControlBean.getValue();
        // Produces "year-month" by plain concatenation with no zero padding, so a year of 7 and a
        // month of 3 give "7-3".
        return getValueFromDateValueWrapperBean(value, getYearMonthFromDynamicValueBean(), getYearMonthFromStaticValueBeanString());
    }

    /**
     * The static and dynamic month formatters build the same text; there are two because the
     * extractor parameters are typed to different bean classes.
     */
    @NotNull
    private static Function<DateStaticValueBean, String> getYearMonthFromStaticValueBeanString() {
        return dateStaticValueBean -> dateStaticValueBean.getYear()+"-"+dateStaticValueBean.getMonth();
    }

    @NotNull
    private static Function<DateDynamicValueBean, String> getYearMonthFromDynamicValueBean() {
        return dateDynamicValueBean -> dateDynamicValueBean.getYear()+"-"+dateDynamicValueBean.getMonth();
    }


    @Override
    public List<String> visit(QuarterControlWidgetBean quarterControlWidgetBean) {
        DateValueWrapperBean<?> value = quarterControlWidgetBean.getValue();
        // Puts a literal "-Q" between year and quarter for both dynamic and static values, so year
        // 7 and quarter 3 give "7-Q3".
        return getValueFromDateValueWrapperBean(value, dateDynamicValueBean -> dateDynamicValueBean.getYear()+"-Q"+dateDynamicValueBean.getQuarter(), dateStaticValueBean -> dateStaticValueBean.getYear()+"-Q"+dateStaticValueBean.getQuarter());
    }

    @Override
    public List<String> visit(TreeWidgetBean treeWidgetBean) {
        Map<?, ?> value = treeWidgetBean.getValue();
        // Only the map's values are kept, not its keys, in the map's own iteration order;
        // String.valueOf turns a null value into the text "null".
        return value==null? Collections.emptyList(): value.values().stream().map(String::valueOf).collect(Collectors.toList());
    }

    @Override
    public List<String> visit(DateControlBean dateControlBean) {
        DateValueWrapperBean<?> value = dateControlBean.getValue();
        return getValueFromDateValueWrapperBean(value,getDateFromDynamicValueBean(), getDateFromStaticValueBean());
    }

    /**
     * Joins year, month and day with dashes and no padding, so year 7, month 3 and day 9 give
     * "7-3-9"; the dynamic formatter below builds the same text.
     */
    @NotNull
    private static Function<DateStaticValueBean, String> getDateFromStaticValueBean() {
        return dateStaticValueBean -> dateStaticValueBean.getYear()+"-"+dateStaticValueBean.getMonth()+"-"+dateStaticValueBean.getDay();
    }

    @NotNull
    private static Function<DateDynamicValueBean, String> getDateFromDynamicValueBean() {
        return dateDynamicValueBean -> dateDynamicValueBean.getYear()+"-"+dateDynamicValueBean.getMonth()+"-"+dateDynamicValueBean.getDay();
    }

    @Override
    public List<String> visit(DateIntervalControlBean dateIntervalControlBean) {
        DateRangeValueBean value = dateIntervalControlBean.getValue();
        // The start list comes first and the end list is appended, so a fully set range gives
        // [start, end]. If only one side holds a recognised wrapper, the result has a single
        // element, and its position no longer tells start from end.
        List<String> startDate = getValueFromDateValueWrapperBean(value.getStart(), getDateFromDynamicValueBean(), getDateFromStaticValueBean());
        List<String> endDate = getValueFromDateValueWrapperBean(value.getEnd(), getDateFromDynamicValueBean(), getDateFromStaticValueBean());
        // A new ArrayList is needed because the helper returns singleton or empty lists, which
        // cannot be appended to.
        List<String> result = new ArrayList<>(startDate);
        result.addAll(endDate);
        return result;
    }

    @Override
    public List<String> visit(DatePaneControlBean datePaneControlBean) {
        final DateValueWrapperBean<?> value = datePaneControlBean.getValue();
        // Uses the same year-month-day formatters as DateControlBean, so both widgets produce the
        // same text for the same date.
        return getValueFromDateValueWrapperBean(value,getDateFromDynamicValueBean(), getDateFromStaticValueBean());
    }

    @Override
    public List<String> visit(YearMonthIntervalWidgetBean yearMonthIntervalWidgetBean) {
        DateRangeValueBean range = yearMonthIntervalWidgetBean.getValue();
        // Joins start and end the same way as the date interval, but each side is formatted as
        // "year-month".
        List<String> start = getValueFromDateValueWrapperBean(range.getStart(), getYearMonthFromDynamicValueBean(), getYearMonthFromStaticValueBeanString());
        List<String> end = getValueFromDateValueWrapperBean(range.getEnd(), getYearMonthFromDynamicValueBean(), getYearMonthFromStaticValueBeanString());
        List<String> result = new ArrayList<>(start);
        result.addAll(end);
        return result;
    }

    @Override
    public List<String> visit(ListLabelWidgetBean listLabelWidgetBean) {
        final StringSelectedValue stringSelectedValue = listLabelWidgetBean.getValue();
        // Same null handling as the plain string control: no selected value gives an empty list.
        return stringSelectedValue == null ? Collections.emptyList() : stringSelectedValue.getValue();
    }

    @Override
    public List<String> visit(TreeListBean treeListBean) {
        // Keeps only the map's values as text, in the map's iteration order, like the tree widget.
        return treeListBean.getValue().values().stream().map(String::valueOf).collect(Collectors.toList());
    }

    @Override
    public List<String> visit(StringListControlWidgetBean bean) {
        return bean.getValue().getValue();
    }

    @Override
    public List<String> visit(NumberWidgetBean numberWidgetBean) {
        // Same max-then-min order as the single slider, so both number widgets put the upper bound
        // at index 0.
        NumberValue value = numberWidgetBean.getValue();
        if(value != null){
            return Arrays.asList((String.valueOf(value.getMax())), String.valueOf(value.getMin()));
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<String> visit(NumberControlWidgetBean numberControlWidgetBean) {
        final NumberSelectedValue value = numberControlWidgetBean.getValue();
        // The selected value already holds a list of strings, so it is returned without any
        // conversion.
        return value.getValue();
    }
}
