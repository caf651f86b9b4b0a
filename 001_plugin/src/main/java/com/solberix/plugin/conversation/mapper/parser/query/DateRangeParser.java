/*
 * Turns a date-range intent into behaviours. It always adds a filter item on the date field,
 * bounded by the range's start and end dates. When the intention passed, is
 * year-on-year/month-on-month with a time unit or filter-and-proportion, and the date column is
 * not the last time unit's dimension, it also adds a select of that date dimension grouped by the
 * time unit. The time unit is taken from the last entry of the intention's time unit list and
 * defaults to DAY. A bound equal to LocalDate.MIN is left unset, so the range is open on that
 * side.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.date.DateBelongFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateRangeValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueWrapperBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.model.bi.basic.TimeType;
import com.solberix.plugin.conversation.model.bi.widget.Dimension;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.DateGroupFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.DetailFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.solberix.plugin.conversation.util.DateRangeUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

@Parser("DateRange")
public class DateRangeParser implements QueryIntentModelParser<DateRange> {


    @Override
    public List<GlobalBehaviour> parse(DateRange intentModel, ParserContext context) {

        List<GlobalBehaviour> behaviours = new ArrayList<>();

        DimensionModel dimensionModel = intentModel.getDimension();
        String tableName = dimensionModel.getDefault_table();
        // The transfer name serves both as the selected dimension's name and as the filter's field
        // id.
        String fieldName = context.getFieldInfo(tableName, dimensionModel.getTable_field()).getTransferName();

        String fromDate = intentModel.getFrom_date();
        String toDate = intentModel.getTo_date();

        LocalDate startDate = DateRangeUtil.getStartDate(fromDate);
        LocalDate endDate = DateRangeUtil.getEndDate(toDate);


        Intention intention = context.intention();

        // 首先确定筛选的 datetime 的类型，如果没有指定 按照 day 处理
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        TimeUnitType timeUnitType = null;
        // With no time units, the optional dimension select gets index Integer.MAX_VALUE;
        // otherwise it takes the last unit's index.
        int index = Integer.MAX_VALUE;
        if (timeUnitList.isEmpty()) {
            timeUnitType = TimeUnitType.DAY;
        } else {
            // Only the last time unit counts; for example, units [YEAR, MONTH] give MONTH together
            // with MONTH's index.
            timeUnitType = timeUnitList.get(timeUnitList.size() - 1).getTime_unit();

            index = timeUnitList.get(timeUnitList.size() - 1).getIndex();
        }

        DateGroupFilter dateGroupFilter = new DateGroupFilter();
        // The filter item is always added first, so it precedes any dimension select added below.
        handleDateFilter(context, startDate, endDate, tableName, dimensionModel, dateGroupFilter, behaviours, timeUnitType, intention, context.intentionStatus());

        //如果筛选没有指定到 时间的层级粒度，比如：按照 "月层级单位"来做 环比筛选 而没有指定时间，那么显示 年 月 季度之类的下钻信息。
        if (context.intentionStatus() == IntentionStatus.INTENT_PASS) {
            if (hasNotSelectedDateColumn(context, dimensionModel.getTable_field())) {
                // The && binds tighter than ||, so the condition reads as
                // (year-on-year/month-on-month and a time unit exists) or filter-and-proportion.
                if (IntentionClassifierHelper.isYoyOrMom(intention) && IntentionClassifierHelper.existTimeUnit(intention) ||
                        IntentionClassifierHelper.isFilterAndProportion(intention)) {
                    handleDateDimension(timeUnitType, fieldName, tableName, behaviours, index);
                }
            }
        }

        return behaviours;
    }

    // 按时间单位选定日期维度，并设置别名和时间类型
    private static void handleDateDimension(TimeUnitType timeUnitType, String fieldName, String tableName, List<GlobalBehaviour> behaviours, Integer index) {
        TimeType timeType = getDefaultTimeType(timeUnitType);
        Dimension dimension = new Dimension();
        dimension.setName(fieldName);
        dimension.setTableName(tableName);
        SelectItem selectItem = new SelectItem();
        selectItem.setItem(dimension);
        selectItem.setIndex(index);
        SetAlias setAlias = new SetAlias();
        // Unit types not listed leave the alias unset, but the SetAlias behaviour is still
        // attached.
        switch (timeUnitType) {
            case YEAR:
                setAlias.setAlias("年");
                break;
            case QUARTER:
                setAlias.setAlias("季度");
                break;
            case MONTH:
                setAlias.setAlias("月");
                break;
            case DAY:
                setAlias.setAlias("日");
                break;
            case WEEK:
                setAlias.setAlias("周");
                break;
            default:
                break;
        }
        TransferTimeDimension transferTimeDimension = new TransferTimeDimension();
        transferTimeDimension.setTimeType(timeType);
        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addAnalysisBehaviour(transferTimeDimension);
        behaviours.add(selectItem);
    }

    /**
     * Builds the range filter bean into dateGroupFilter, then wraps the date field in a
     * SelectFilterItem that carries either that group filter or a detail filter, followed by a
     * time-type conversion.
     */
    private static void handleDateFilter(ParserContext context, LocalDate startDate, LocalDate endDate, String tableName, DimensionModel dimensionModel, DateGroupFilter dateGroupFilter, List<GlobalBehaviour> behaviours, TimeUnitType timeUnitType, Intention intention, IntentionStatus intentionStatus) {
        DateBelongFilterBean dateBelongFilterBean = new DateBelongFilterBean();
        DateRangeValueBean dateRangeValueBean = new DateRangeValueBean();
        DateStaticValueWrapperBean startDateValueWrapperBean = new DateStaticValueWrapperBean();
        DateStaticValueWrapperBean endDateValueWrapperBean = new DateStaticValueWrapperBean();
        DateStaticValueBean startDateValue = transferDateStaticValueBean(startDate);
        DateStaticValueBean endDateValue = transferDateStaticValueBean(endDate);
        startDateValueWrapperBean.setValue(startDateValue);
        endDateValueWrapperBean.setValue(endDateValue);
        // Both wrappers are always created, but each is attached only when its bound is set, so a
        // missing start or end leaves that side of the range null.
        if (startDateValue != null) {
            dateRangeValueBean.setStart(startDateValueWrapperBean);
        }
        if (endDateValue != null) {
            dateRangeValueBean.setEnd(endDateValueWrapperBean);
        }
        dateBelongFilterBean.setFilterValue(dateRangeValueBean);
        dateBelongFilterBean.setFieldId(context.getFieldInfo(tableName, dimensionModel.getTable_field()).getTransferName());
        // The filter bean must be set before setFilterLevel, which reads it from dateGroupFilter.
        dateGroupFilter.setFilterBean(dateBelongFilterBean);
        // 设置筛选层级
        setFilterLevel(dateGroupFilter, intention);


        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Dimension dimension = new Dimension();
        dimension.setName(context.getFieldInfo(tableName, dimensionModel.getTable_field()).getTransferName());
        dimension.setTableName(tableName);
        selectFilterItem.setItem(dimension);
        TransferTimeDimension transferTimeDimension = new TransferTimeDimension();

        // Year-on-year/month-on-month, filter-and-proportion and attribution analysis group the
        // filtered field by the chosen time unit; every other intention filters at day precision.
        if (IntentionClassifierHelper.isYoyOrMom(intention) || IntentionClassifierHelper.isFilterAndProportion(intention)
                || intentionStatus == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS) {
            transferTimeDimension.setTimeType(getDefaultTimeType(timeUnitType));
        } else {
            transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY);
        }

        // Detail intentions carry the filter bean in a DetailFilter instead of the
        // DateGroupFilter.
        if (IntentionUtils.isDetailIntention(intention)) {
            DetailFilter detailFilter = new DetailFilter();
            detailFilter.setFilterBean(dateGroupFilter.getFilterBean());
            selectFilterItem.addAnalysisBehaviour(detailFilter);
        } else {
            selectFilterItem.addAnalysisBehaviour(dateGroupFilter);
        }
        selectFilterItem.addAnalysisBehaviour(transferTimeDimension);
        behaviours.add(selectFilterItem);
    }

    /**
     * LocalDate.MIN => not set => return null bean
     */
    @Nullable
    private static DateStaticValueBean transferDateStaticValueBean(LocalDate date) {
        // Parts are not zero-padded; for example, month 3 is stored as "3".
        if (Objects.equals(date, LocalDate.MIN)) {
            return null;
        }
        DateStaticValueBean dateStaticValueBean = new DateStaticValueBean();
        dateStaticValueBean.setYear(String.valueOf(date.getYear()));
        dateStaticValueBean.setMonth(String.valueOf(date.getMonthValue()));
        dateStaticValueBean.setDay(String.valueOf(date.getDayOfMonth()));
        return dateStaticValueBean;
    }


    private static void setFilterLevel(DateGroupFilter dateGroupFilter, Intention intention) {
        // The level is set only when the filter bean is a SingleFilterBean; any other bean is left
        // unchanged.
        if (dateGroupFilter.getFilterBean() instanceof SingleFilterBean) {
            int filterLevel;
            // Level 3 when the intention has a year-on-year or month-on-month calculation type,
            // otherwise level 1.
            if (IntentionUtils.existYOYOrMOMCalType(intention)) {
                filterLevel = 3;
            } else {
                filterLevel = 1;
            }
            ((SingleFilterBean) dateGroupFilter.getFilterBean()).setFilterLevel(filterLevel);
        }
    }

    // 最后一个时间单位的维度不是当前日期字段时，视为未选中该日期列
    private static boolean hasNotSelectedDateColumn(ParserContext context, String tableFieldName) {
        List<TimeUnit> timeUnits = context.intention().getTime_unit_list();
        if (timeUnits.isEmpty()) {
            return true;
        }
        // The column counts as selected only when the last time unit's dimension table field
        // equals the given field name exactly.
        return !timeUnits.get(timeUnits.size() - 1).getDimension().getTable_field().equals(tableFieldName);
    }

    /**
     * Maps a unit to the time type used for grouping; any unlisted unit falls back to
     * YEAR_MONTH_DAY, the same as DAY.
     */
    private static TimeType getDefaultTimeType(TimeUnitType timeUnitType) {
        switch (timeUnitType) {
            case YEAR:
                return TimeType.YEAR;
            case QUARTER:
                return TimeType.YEAR_QUARTER;
            case MONTH:
                return TimeType.YEAR_MONTH;
            case DAY:
                return TimeType.YEAR_MONTH_DAY;
            case WEEK:
                return TimeType.YEAR_WEEK;
            default:
                return TimeType.YEAR_MONTH_DAY;
        }
    }


}
