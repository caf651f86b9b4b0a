/*
 * Fills dashboard control widgets with values taken from generated query conditions, changing the
 * widget beans in place. The constructor keeps the caller's id-to-widget map and builds a second
 * index keyed by each widget's name with HTML tags removed. parse looks up each condition by name
 * in that index and skips conditions with no matching widget. For a match, it runs an anonymous
 * visitor that writes the condition's values into the widget's value bean according to its control
 * type. String and discrete number controls take the plain values, numeric range controls take a
 * min and max, and time controls take epoch-millisecond strings split into calendar fields.
 */
package com.solberix.plugin.chat.dashboard.util;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.NumberControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.NumberSelectedValue;
import com.solberix.dashboard.api.bean.widget.control.number.NumberWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.SingleSliderWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.FilterWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.ListLabelWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringGroupBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringListControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringSelectedValue;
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
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateRangeValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueWrapperBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateValueWrapperBean;
import com.solberix.dashboard.api.bean.widget.filter.value.number.NumberValue;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.utils.CollectionUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * 生成条件适配器<br>
 * 根据大模型生成的条件和控件名称进行适配，自动填充控件值bean类
 *
 */
public class QueryConditionToControllerValueParser {
    //key widgetId
    private final Map<String, WidgetBean> widgetIdValueMap;
    /**
     * Only getControllerByName reads this index, and it is not refreshed after construction. A
     * widget added to the id map later therefore cannot be matched by name.
     */
    private Map<String, WidgetBean> widgetNameValueMap;

    /**
     * The name index has to be built here, before any parse call, because conditions are matched
     * only through it.
     */
    public QueryConditionToControllerValueParser(Map<String, WidgetBean> widgetIdValueMap) {
        this.widgetIdValueMap = widgetIdValueMap;
        initWidgetNameValueMap();
    }

    /**
     * Returns the constructor's map itself, whose beans hold whatever every parse call so far has
     * written into them.
     */
    public Map<String, WidgetBean> getParsedResult() {
        return widgetIdValueMap;
    }

    /**
     * Conditions are applied in list order, so when two conditions name the same widget the later
     * one's values overwrite the earlier ones. Matching is exact equality between the condition
     * name and the cleaned widget name, so any difference in case or spacing skips the condition.
     */
    public void parse(@NotNull List<QueryCondition> conditions) {
        for (QueryCondition condition : conditions) {
            String conditionName = condition.getConditionName();
            Optional<WidgetBean> widgetBeanOptional = getControllerByName(conditionName);
            //如果控件不存在，跳过
            widgetBeanOptional.ifPresent(widgetBean -> {
                assembleGeneratedCondition(condition, widgetBean);
            });
        }
    }

    /**
     * Each call builds a fresh visitor that captures this condition, and accept dispatches to the
     * overload for the bean's concrete type. The Void result is ignored, so the only effect is the
     * change made to the bean's value objects.
     */
    private void assembleGeneratedCondition(QueryCondition condition, WidgetBean widgetBean) {
        widgetBean.accept(new AbstractWidgetBeanVisitor<Void>() {
            /**
             * 组装字符串筛选值
             */
            private void assembleStringSelectedValue(StringSelectedValue stringSelectedValue) {
                // Only a non-range condition with a non-null value list is applied: the list
                // becomes the selection and the type is set to 1. A range condition leaves the
                // current selection unchanged.
                if (!condition.isRange()) {
                    if (condition.getNormalValue() != null) {
                        stringSelectedValue.setValue(condition.getNormalValue());
                        stringSelectedValue.setType(1);
                    }
                }
            }

            /**
             * 组装数值范围筛选值
             */
            private void assembleNumberValue(NumberValue value) {
                // This needs a range condition with at least two entries, and only the first two
                // are used, as min then max. For example, ["10","20","30"] sets min 10.0 and max
                // 20.0. A non-numeric entry makes Double.parseDouble throw, and the exception
                // leaves parse.
                if (condition.isRange()
                        && condition.getRangeValue() != null
                        && condition.getRangeValue().size() > 1) {
                    value.setMin(Double.parseDouble(condition.getRangeValue().get(0)));
                    value.setMax(Double.parseDouble(condition.getRangeValue().get(1)));
                }
            }


            @Override
            public Void visit(StringControlWidgetBean stringControlWidgetBean) {
                //组装字符串筛选值
                assembleStringSelectedValue(stringControlWidgetBean.getValue());
                // Every override does its own work first, then calls the base visit and returns
                // that result.
                return super.visit(stringControlWidgetBean);
            }

            @Override
            public Void visit(SingleSliderWidgetBean singleSliderWidgetBean) {
                //组装数值范围筛选值
                NumberValue value = singleSliderWidgetBean.getValue();
                assembleNumberValue(value);
                return super.visit(singleSliderWidgetBean);
            }

            @Override
            public Void visit(YearControlBean yearControlBean) {
                // Only the first plain value is read, and it is parsed as epoch milliseconds in
                // decimal.
                List<String> normalValue = condition.getNormalValue();
                if (CollectionUtils.isNotEmpty(normalValue)) {
                    String timestampString = normalValue.get(0);
                    //组装日期筛选值,获取年的日期
                    DateStaticValueWrapperBean dateStaticValueWrapperBean = getYearStaticValue(timestampString);
                    yearControlBean.setValue(dateStaticValueWrapperBean);
                }
                return super.visit(yearControlBean);
            }

            @NotNull
            private DateStaticValueWrapperBean getYearStaticValue(String timestampString) {
                // Calendar.getInstance uses the JVM default time zone, so a timestamp near a year
                // boundary can fall in either year depending on the server zone. Only the year
                // field of the static value is filled.
                Calendar instance = Calendar.getInstance();
                instance.setTimeInMillis(Long.parseLong(timestampString));
                int year = instance.get(Calendar.YEAR);
                DateStaticValueWrapperBean dateStaticValueWrapperBean = new DateStaticValueWrapperBean();
                DateStaticValueBean staticValue = new DateStaticValueBean();
                dateStaticValueWrapperBean.setValue(staticValue);
                staticValue.setYear(String.valueOf(year));
                return dateStaticValueWrapperBean;
            }

            @Override
            public Void visit(MonthControlBean monthControlBean) {
                List<String> normalValue = condition.getNormalValue();
                if (CollectionUtils.isNotEmpty(normalValue)) {
                    String timestampString = normalValue.get(0);
                    //组装日期筛选值
                    DateStaticValueWrapperBean dateStaticValueWrapperBean = getMonthStaticValue(timestampString);
                    monthControlBean.setValue(dateStaticValueWrapperBean);
                }

                return super.visit(monthControlBean);
            }

            // A null string yields null, and the caller then sets that null as the control's
            // value.
            private DateStaticValueWrapperBean getMonthStaticValue(String timestampString) {
                if (timestampString == null) {
                    return null;
                }
                // Year and month are read in the default time zone. Calendar.MONTH counts from 0,
                // so a timestamp in March stores month "2".
                Calendar instance = Calendar.getInstance();
                instance.setTimeInMillis(Long.parseLong(timestampString));
                DateStaticValueWrapperBean dateStaticValueWrapperBean = new DateStaticValueWrapperBean();
                DateStaticValueBean staticValue = new DateStaticValueBean();
                dateStaticValueWrapperBean.setValue(staticValue);
                staticValue.setYear(String.valueOf(instance.get(Calendar.YEAR)));
                //MONTH表示月
                staticValue.setMonth(String.valueOf(instance.get(Calendar.MONTH)));
                return dateStaticValueWrapperBean;
            }

            @Override
            public Void visit(QuarterControlWidgetBean quarterControlWidgetBean) {
                List<String> normalValue = condition.getNormalValue();
                if (CollectionUtils.isNotEmpty(normalValue)) {
                    String timestampString = normalValue.get(0);
                    //组装日期筛选值
                    DateStaticValueWrapperBean dateStaticValueWrapperBean = getQuarterStaticValue(timestampString);
                    quarterControlWidgetBean.setValue(dateStaticValueWrapperBean);
                }

                return super.visit(quarterControlWidgetBean);
            }

            // Returns null for a null string, like the month helper does.
            private DateStaticValueWrapperBean getQuarterStaticValue(String timestampString) {
                if (timestampString == null) {
                    return null;
                }
                Calendar instance = Calendar.getInstance();
                instance.setTimeInMillis(Long.parseLong(timestampString));
                DateStaticValueWrapperBean dateStaticValueWrapperBean = new DateStaticValueWrapperBean();
                DateStaticValueBean staticValue = new DateStaticValueBean();
                dateStaticValueWrapperBean.setValue(staticValue);
                // The quarter comes from the zero-based month. August is month 7, and 7 / 3 + 1
                // gives quarter 3, while months 0–2 give quarter 1 and months 9–11 give quarter 4.
                staticValue.setYear(String.valueOf(instance.get(Calendar.YEAR)));
                //每3个月为一个季度，由月份计算季度
                staticValue.setQuarter(String.valueOf(instance.get(Calendar.MONTH) / 3 + 1));
                return dateStaticValueWrapperBean;
            }

            @Override
            public Void visit(TreeWidgetBean treeWidgetBean) {
                // The tree, tree label, tree list, filter and time group overrides only delegate
                // to the base visit. A condition that matches one of those widgets changes nothing
                // here.
                return super.visit(treeWidgetBean);
            }

            @Override
            public Void visit(DateControlBean dateControlBean) {
                List<String> normalValue = condition.getNormalValue();
                if (CollectionUtils.isNotEmpty(normalValue)) {
                    // As with the other single-time controls, only the first plain value is used
                    // and any later entries are ignored.
                    String timestampString = normalValue.get(0);
                    //组装日期筛选值
                    DateStaticValueWrapperBean dateStaticValueWrapperBean = getDateStaticValue(timestampString);
                    dateControlBean.setValue(dateStaticValueWrapperBean);
                }

                return super.visit(dateControlBean);
            }

            /**
             * 填充静态日期值
             * @param timestampString 时间戳字符串
             * @return DateStaticValueWrapperBean
             */
            private DateStaticValueWrapperBean getDateStaticValue(String timestampString) {
                // Shared by the date control, the date pane and both interval controls.
                if (timestampString == null) {
                    return null;
                }
                Calendar instance = Calendar.getInstance();
                instance.setTimeInMillis(Long.parseLong(timestampString));
                DateStaticValueWrapperBean dateStaticValueWrapperBean = new DateStaticValueWrapperBean();

                DateStaticValueBean staticValue = new DateStaticValueBean();
                dateStaticValueWrapperBean.setValue(staticValue);
                // Year, month and day are all filled in. The month is zero-based as in Calendar,
                // while DAY_OF_MONTH starts at 1, so the third of a month stores day "3".
                staticValue.setYear(String.valueOf(instance.get(Calendar.YEAR)));
                //MONTH表示月
                staticValue.setMonth(String.valueOf(instance.get(Calendar.MONTH)));
                //DAY_OF_MONTH表示日
                staticValue.setDay(String.valueOf(instance.get(Calendar.DAY_OF_MONTH)));
                return dateStaticValueWrapperBean;
            }

            @Override
            public Void visit(DateIntervalControlBean dateIntervalControlBean) {
                // The existing DateRangeValueBean is changed in place, so the control's getValue
                // has to return a non-null bean. A list with fewer than two entries leaves start
                // and end as they were, and entries past the second are ignored.
                List<String> rangeValue = condition.getRangeValue();
                if (CollectionUtils.isNotEmpty(rangeValue)) {
                    DateRangeValueBean value = dateIntervalControlBean.getValue();
                    if (rangeValue.size() > 1) {
                        value.setStart(getDateStaticValue(rangeValue.get(0)));
                        value.setEnd(getDateStaticValue(rangeValue.get(1)));
                    }
                }
                return super.visit(dateIntervalControlBean);
            }

            @Override
            public Void visit(DatePaneControlBean datePaneControlBean) {
                List<String> normalValue = condition.getNormalValue();
                if (CollectionUtils.isNotEmpty(normalValue)) {
                    String timestampString = normalValue.get(0);
                    //组装日期筛选值
                    DateStaticValueWrapperBean dateStaticValueWrapperBean = getDateStaticValue(timestampString);
                    datePaneControlBean.setValue(dateStaticValueWrapperBean);
                }

                return super.visit(datePaneControlBean);
            }

            @Override
            public Void visit(YearMonthIntervalWidgetBean yearMonthIntervalWidgetBean) {
                // This is the same as the date interval. Even for a year-month control, both ends
                // get full year-month-day values from getDateStaticValue, including a day field.
                List<String> rangeValue = condition.getRangeValue();
                if (CollectionUtils.isNotEmpty(rangeValue)) {
                    DateRangeValueBean value = yearMonthIntervalWidgetBean.getValue();
                    if (rangeValue.size() > 1) {
                        value.setStart(getDateStaticValue(rangeValue.get(0)));
                        value.setEnd(getDateStaticValue(rangeValue.get(1)));
                    }
                }

                return super.visit(yearMonthIntervalWidgetBean);
            }

            @Override
            public Void visit(ListLabelWidgetBean listLabelWidgetBean) {
                //组装字符串筛选值
                assembleStringSelectedValue(listLabelWidgetBean.getValue());
                return super.visit(listLabelWidgetBean);
            }

            @Override
            public Void visit(TreeLabelWidgetBean treeLabelWidgetBean) {
                return super.visit(treeLabelWidgetBean);
            }

            @Override
            public Void visit(TreeListBean treeListBean) {
                return super.visit(treeListBean);
            }

            @Override
            public Void visit(StringListControlWidgetBean bean) {
                //组装字符串筛选值
                assembleStringSelectedValue(bean.getValue());
                return super.visit(bean);
            }

            @Override
            public Void visit(NumberWidgetBean numberWidgetBean) {
                //组装数值范围筛选值
                assembleNumberValue(numberWidgetBean.getValue());
                return super.visit(numberWidgetBean);
            }

            @Override
            public Void visit(NumberControlWidgetBean numberControlWidgetBean) {
                // Discrete number controls take the plain values as strings with type 1. This
                // happens only when the condition is not a range and has at least one value; range
                // conditions are not applied to this control.
                boolean range = condition.isRange();
                if (!range) {
                    List<String> normalValue = condition.getNormalValue();
                    if (CollectionUtils.isNotEmpty(normalValue)) {
                        NumberSelectedValue value = numberControlWidgetBean.getValue();
                        value.setValue(normalValue);
                        value.setType(1);
                    }
                }
                return super.visit(numberControlWidgetBean);
            }

            @Override
            public Void visit(FilterWidgetBean filterWidgetBean) {
                return super.visit(filterWidgetBean);
            }

            @Override
            public Void visit(TimeGroupBean timeGroupBean) {
                return super.visit(timeGroupBean);
            }

            @Override
            public Void visit(StringGroupBean stringGroupBean) {
                //组装字符串筛选值
                assembleStringSelectedValue(stringGroupBean.getValue());
                return super.visit(stringGroupBean);
            }
        });

    }

    private void initWidgetNameValueMap() {
        // HashMap put overwrites an existing key. When two widgets have the same cleaned name, the
        // one visited last in the id map's iteration order keeps the key.
        widgetNameValueMap = new HashMap<>();
        widgetIdValueMap.forEach((widgetId, widgetBean) -> {
            //格式化name
            String name = DashboardBIInfoHelper.removeHtmlTags(widgetBean.getName());
            widgetNameValueMap.put(name, widgetBean);
        });
    }

    private Optional<WidgetBean> getControllerByName(String conditionName) {
        // An unknown name gives an empty Optional, which parse treats as a condition to skip.
        return Optional.ofNullable(widgetNameValueMap.get(conditionName));
    }
}
