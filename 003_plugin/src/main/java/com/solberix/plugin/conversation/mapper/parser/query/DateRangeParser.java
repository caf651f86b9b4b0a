/*
 * Turns a parsed DateRange intent into dashboard widget behaviours that filter, and sometimes
 * group, one date field. parse resolves the field's table and transfer name and converts the
 * from/to strings into LocalDateTime bounds. It takes the time granularity from the last entry of
 * the intention's time unit list, or from the date format and field type when that list is empty.
 * The helpers then append to one shared behaviours list in a fixed order: a date-belong filter
 * item first, then an optional top-N or bottom-N item for a limit, then an optional grouped date
 * dimension with a localized alias.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.date.DateBelongFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.date.DateBottomNFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.date.DateTopNFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateRangeValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateStaticValueWrapperBean;
import com.solberix.plugin.ai.base.mapper.FieldParseInfo;
import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.basic.TimeType;
import com.solberix.plugin.ai.base.model.bi.widget.Dimension;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.DateGroupFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.DetailFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.Limit;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.solberix.plugin.ai.base.utils.DateRangeUtil;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.fr.stable.StringUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Description : DateRange parser
 */
@Parser("DateRange")
public class DateRangeParser implements QueryIntentModelParser<DateRange> {
    /**
     * Builds a new list on each call and fills it through the helpers, so the order of items
     * depends only on the order of the calls below. It reads the field info, parse info and
     * intention from the context, so the context must already hold entries for this table and
     * field.
     */
    @Override
    public List<GlobalBehaviour> parse(DateRange intentModel, ParserContext context) {
        List<GlobalBehaviour> behaviours = new ArrayList<>();
        // parse time group item
        DimensionModel dimensionModel = intentModel.getDimension();
        String tableName = dimensionModel.getDefault_table();
        String fieldName = dimensionModel.getTable_field();
        // The transfer name is the field identifier used by every filter bean and dimension built
        // here, and it is passed on as the dimension name for grouping.
        String transferName = context.getFieldInfo(tableName, fieldName).getTransferName();
        FieldParseInfo fieldParseInfo = context.getFieldParseInfo(tableName, fieldName);
        //parse date filter
        String fromDate = intentModel.getFrom_date();
        String toDate = intentModel.getTo_date();
        // Both bounds may come back null; handleDateFilter then leaves that side of the range
        // unset, giving an open-ended range.
        LocalDateTime startDate = DateRangeUtil.getStartDate(fromDate);
        LocalDateTime endDate = DateRangeUtil.getEndDate(toDate);
        Intention intention = context.intention();

        // Get the details to which the horizontal axis is grouped
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();

        TimeUnitType timeUnitType = null;
        // Stays at Integer.MAX_VALUE when no time unit was given, and that value then becomes the
        // select item's index in handleDateDimension.
        int index = Integer.MAX_VALUE;
        if (timeUnitList.isEmpty()) {
            // no time unit given: use seconds for date-time values, days otherwise
            boolean shouldUseSecond = containsHourMinuteSecond(intentModel) || fieldParseInfo.getFieldSymbols().getIsDateTime();
            timeUnitType = shouldUseSecond ? TimeUnitType.SECOND : TimeUnitType.DAY;
        } else {
            // Only the last time unit counts: for units [YEAR at index 0, MONTH at index 1],
            // granularity is MONTH and index is 1.
            timeUnitType = timeUnitList.get(timeUnitList.size() - 1).getTime_unit();
            index = timeUnitList.get(timeUnitList.size() - 1).getIndex();
        }


        //handle date filter
        DateGroupFilter dateGroupFilter = new DateGroupFilter();
        // The date filter item is added on every call, so the returned list is never empty and
        // this item always comes first.
        handleDateFilter(context, startDate, endDate, tableName, dimensionModel, dateGroupFilter, behaviours, timeUnitType, intention, context.intentionStatus(), intentModel.getLimit());

        //handle date limit
        if (intentModel.getLimit() != null) {
            // The limit item is a second filter on the same field, added after the range filter.
            handleDateLimit(context, tableName, dimensionModel, behaviours, intentModel.getLimit());
        }

        // Because && binds tighter than ||, existTimeUnit is checked only together with
        // isYoyOrMom; a filter-and-proportion intention qualifies without it. The dimension is
        // added only when the last time unit does not already use this field, which avoids
        // grouping the same column twice.
        if (context.intentionStatus() == IntentionStatus.INTENT_PASS &&
                hasNotSelectedDateColumn(context, dimensionModel.getTable_field()) &&
                (IntentionClassifierHelper.isYoyOrMom(intention) && IntentionClassifierHelper.existTimeUnit(intention) || IntentionClassifierHelper.isFilterAndProportion(intention))) {
            //Compare to perform date dimension operations
            handleDateDimension(timeUnitType, transferName, tableName, behaviours, index);
        }
        return behaviours;
    }

    /**
     * Builds its own DateGroupFilter rather than reusing the range filter from parse. is_max picks
     * a top-N bean, otherwise a bottom-N bean; both carry the row count as a string. For example,
     * 5 rows with is_max true gives a DateTopNFilterBean with value "5".
     */
    private void handleDateLimit(ParserContext context, String tableName, DimensionModel dimensionModel, List<GlobalBehaviour> behaviours, Limit limit) {
        DateGroupFilter dateGroupFilter = new DateGroupFilter();
        int numberOfRows = limit.getNumber_of_rows();
        if (limit.is_max()) {
            DateTopNFilterBean dateTopNFilterBean = new DateTopNFilterBean();
            dateTopNFilterBean.setFilterValue(String.valueOf(numberOfRows));
            // The level is fixed at 2 here, while the range filter gets 1 or 3 from
            // setFilterLevel.
            dateTopNFilterBean.setFilterLevel(2);
            dateTopNFilterBean.setFieldId(context.getFieldInfo(tableName, dimensionModel.getTable_field()).getTransferName());
            dateGroupFilter.setFilterBean(dateTopNFilterBean);
        } else {
            DateBottomNFilterBean dateBottomNFilterBean = new DateBottomNFilterBean();
            dateBottomNFilterBean.setFilterValue(String.valueOf(numberOfRows));
            dateBottomNFilterBean.setFilterLevel(2);
            dateBottomNFilterBean.setFieldId(context.getFieldInfo(tableName, dimensionModel.getTable_field()).getTransferName());
            dateGroupFilter.setFilterBean(dateBottomNFilterBean);
        }

        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Dimension dimension = new Dimension();
        dimension.setName(context.getFieldInfo(tableName, dimensionModel.getTable_field()).getTransferName());
        dimension.setTableName(tableName);
        selectFilterItem.setItem(dimension);
        TransferTimeDimension transferTimeDimension = new TransferTimeDimension();
        // Keeps full second precision whatever granularity parse chose, unlike the range filter,
        // which drops to minute precision when a limit is present.
        transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND);
        selectFilterItem.addAnalysisBehaviour(dateGroupFilter);
        selectFilterItem.addAnalysisBehaviour(transferTimeDimension);
        behaviours.add(selectFilterItem);
    }


    /**
     * fieldName receives the transfer name from parse. The dimension gets both an alias, which
     * names the granularity, and a time type matching it.
     */
    private static void handleDateDimension(TimeUnitType timeUnitType, String fieldName, String tableName, List<GlobalBehaviour> behaviours, Integer index) {
        TimeType timeType = getDefaultTimeType(timeUnitType);
        Dimension dimension = new Dimension();
        dimension.setName(fieldName);
        dimension.setTableName(tableName);
        SelectItem selectItem = new SelectItem();
        selectItem.setItem(dimension);
        selectItem.setIndex(index);
        SetAlias setAlias = new SetAlias();
        // Has no default branch, so a unit outside these eight cases leaves the alias unset, while
        // getDefaultTimeType still returns the second level for it.
        switch (timeUnitType) {
            case YEAR:
                // Each alias is looked up by key in the conversation's default language locale, so
                // it follows that setting rather than the request.
                setAlias.setAlias(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), "Fine-Plugin-ChatBI_Date_Year"));
                break;
            case QUARTER:
                setAlias.setAlias(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), "Fine-Plugin-ChatBI_Date_Quarter"));
                break;
            case MONTH:
                setAlias.setAlias(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), "Fine-Plugin-ChatBI_Date_Month"));
                break;
            case DAY:
                setAlias.setAlias(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), "Fine-Plugin-ChatBI_Date_Day"));
                break;
            case WEEK:
                setAlias.setAlias(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), "Fine-Plugin-ChatBI_Date_Week"));
                break;
            case HOUR:
                setAlias.setAlias(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), "Fine-Plugin-ChatBI_Hour"));
                break;
            case MINUTE:
                setAlias.setAlias(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), "Fine-Plugin-ChatBI_Minute"));
                break;
            case SECOND:
                setAlias.setAlias(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), "Fine-Plugin-ChatBI_Second"));
                break;
        }
        //transfer time dimension
        TransferTimeDimension transferTimeDimension = new TransferTimeDimension();
        transferTimeDimension.setTimeType(timeType);
        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addAnalysisBehaviour(transferTimeDimension);
        behaviours.add(selectItem);
    }

    /**
     * Fills the dateGroupFilter passed in by the caller and appends one SelectFilterItem for the
     * field to behaviours.
     */
    private static void handleDateFilter(ParserContext context, LocalDateTime startDate, LocalDateTime endDate, String tableName, DimensionModel dimensionModel,
                                         DateGroupFilter dateGroupFilter, List<GlobalBehaviour> behaviours, TimeUnitType timeUnitType, Intention intention, IntentionStatus intentionStatus, Limit limit) {
        DateBelongFilterBean dateBelongFilterBean = new DateBelongFilterBean();
        DateRangeValueBean dateRangeValueBean = new DateRangeValueBean();
        DateStaticValueWrapperBean startDateValueWrapperBean = new DateStaticValueWrapperBean();
        DateStaticValueWrapperBean endDateValueWrapperBean = new DateStaticValueWrapperBean();

        // Both wrappers are built even when a conversion returns null. The null checks below then
        // decide which ends of the range are set.
        DateStaticValueBean startDateValue = DateRangeUtil.transferDateStaticValueBean(startDate);
        DateStaticValueBean endDateValue = DateRangeUtil.transferDateStaticValueBean(endDate);

        startDateValueWrapperBean.setValue(startDateValue);
        endDateValueWrapperBean.setValue(endDateValue);

        if (startDateValue != null) {
            dateRangeValueBean.setStart(startDateValueWrapperBean);
        }

        if (endDateValue != null) {
            dateRangeValueBean.setEnd(endDateValueWrapperBean);
        }

        dateBelongFilterBean.setFilterValue(dateRangeValueBean);
        dateBelongFilterBean.setFieldId(context.getFieldInfo(tableName, dimensionModel.getTable_field()).getTransferName());
        dateGroupFilter.setFilterBean(dateBelongFilterBean);
        // Must run after setFilterBean, because setFilterLevel inspects the bean type that is
        // already set.
        setFilterLevel(dateGroupFilter, intention);
        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Dimension dimension = new Dimension();
        dimension.setName(context.getFieldInfo(tableName, dimensionModel.getTable_field()).getTransferName());
        dimension.setTableName(tableName);
        selectFilterItem.setItem(dimension);
        TransferTimeDimension transferTimeDimension = new TransferTimeDimension();
        // For isYoyOrMom, filter-and-proportion, proportion, or attribution analysis, the field is
        // coarsened to the chosen granularity (for example MONTH becomes YEAR_MONTH). All other
        // intents keep full second precision.
        if (IntentionClassifierHelper.isYoyOrMom(intention) ||
                IntentionClassifierHelper.isFilterAndProportion(intention) ||
                intentionStatus == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS ||
                IntentionClassifierHelper.containsProportion(intention)) {
            transferTimeDimension.setTimeType(getDefaultTimeType(timeUnitType));
        } else {
            transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND);
        }
        // Detail intentions get a DetailFilter that shares the same bean, and the group filter is
        // not added. Only one of the two wrappers ever reaches the item.
        if (IntentionUtils.isDetailIntention(context)){
            DetailFilter detailFilter = new DetailFilter();
            detailFilter.setFilterBean(dateGroupFilter.getFilterBean());
            selectFilterItem.addAnalysisBehaviour(detailFilter);
        } else {
            selectFilterItem.addAnalysisBehaviour(dateGroupFilter);
        }

        // If there is a limit operation, but the date is broken down to the second, the second will be removed.
        if (limit != null && transferTimeDimension.getTimeType() == TimeType.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND) {
            transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY_HOUR_MINUTE);
        }
        selectFilterItem.addAnalysisBehaviour(transferTimeDimension);
        behaviours.add(selectFilterItem);
    }

    /**
     * Sets a level only when the bean is a SingleFilterBean: 3 when the intention has a YOY or MOM
     * calculation type, otherwise 1. Other bean types keep whatever level they had.
     */
    private static void setFilterLevel(DateGroupFilter dateGroupFilter, Intention intention) {
        if (dateGroupFilter.getFilterBean() instanceof SingleFilterBean) {
            int filterLevel;
            if (IntentionUtils.existYOYOrMOMCalType(intention)) {
                filterLevel = 3;
            } else {
                filterLevel = 1;
            }
            ((SingleFilterBean) dateGroupFilter.getFilterBean()).setFilterLevel(filterLevel);
        }
    }


    /**
     * Returns true when there are no time units or when the last unit's field differs from
     * tableFieldName. This mirrors parse, which also reads only the last unit.
     */
    private static boolean hasNotSelectedDateColumn(ParserContext context, String tableFieldName) {
        //Determine whether the selected dimension is empty, if empty, there is no time dimension
        List<TimeUnit> timeUnits = context.intention().getTime_unit_list();
        if (timeUnits.isEmpty()) {
            return true;
        } else {
            return !timeUnits.get(timeUnits.size() - 1).getDimension().getTable_field().equals(tableFieldName);
        }
    }


    /**
     * An exact string match, so any other pattern, including one with fewer time parts, counts as
     * having no hour, minute and second.
     */
    private boolean containsHourMinuteSecond(DateRange dateRange) {
        return StringUtils.equals(dateRange.getDate_format(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Maps each unit to the time type that groups down to it, such as WEEK to YEAR_WEEK. Any unit
     * not listed falls back to second precision, the finest level.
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
            case HOUR:
                return TimeType.YEAR_MONTH_DAY_HOUR;
            case MINUTE:
                return TimeType.YEAR_MONTH_DAY_HOUR_MINUTE;
            case SECOND:
                return TimeType.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND;
            default:
                //By default return the second level
                return TimeType.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND;
        }
    }
}
