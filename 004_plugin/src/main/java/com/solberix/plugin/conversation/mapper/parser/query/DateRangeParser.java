/*
 * Converts a date-range intent into behaviours that filter a date field and, for some analyses,
 * add that field as a grouped dimension. parse resolves the field, the start and end dates and the
 * time unit, then always calls handleDateFilter. That method builds a belong-to-range filter plus
 * a time conversion on a SelectFilterItem. handleDateDimension then appends a SelectItem grouping
 * by the field, but only for an INTENT_PASS, year-on-year/period-on-period or
 * filter-and-proportion intention whose last time unit is not already this field. The intention's
 * time unit drives both the conversion type and the alias.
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
        // The field is referenced by its transfer name both in the filter and in any added
        // dimension.
        String fieldName = context.getFieldInfo(tableName, dimensionModel.getTable_field()).getTransferName();
        String fromDate = intentModel.getFrom_date();
        String toDate = intentModel.getTo_date();
        LocalDate startDate = DateRangeUtil.getStartDate(fromDate);
        LocalDate endDate = DateRangeUtil.getEndDate(toDate);
        Intention intention = context.intention();

        // time unit
        List<TimeUnit> timeUnitList = intention.getTime_unit_list();
        // 默认时间单位为日
        TimeUnitType timeUnitType = null;
        // 时间维度放在最后的位置
        int index = Integer.MAX_VALUE;

        // Without time units, the range is treated at day granularity and any added dimension gets
        // index Integer.MAX_VALUE. Otherwise the last time unit supplies both granularity and
        // position: a trailing MONTH unit at index 1 yields YEAR_MONTH conversion and index 1.
        if (timeUnitList.isEmpty()) {
            timeUnitType = TimeUnitType.DAY;
        } else {
            timeUnitType = timeUnitList.get(timeUnitList.size() - 1).getTime_unit();
            index = timeUnitList.get(timeUnitList.size() - 1).getIndex();
        }

        // The filter is created here but only populated inside handleDateFilter, which sets its
        // filter bean.
        DateGroupFilter dateGroupFilter = new DateGroupFilter();
        // 把这个日期范围转成选项卡的日期筛选过滤
        handleDateFilter(context, startDate, endDate, tableName, dimensionModel, dateGroupFilter, behaviours, timeUnitType, intention, context.intentionStatus());

        // The dimension is added only in INTENT_PASS status. Attribution analysis still changes
        // the filter's time type but never adds a dimension here.
        if (context.intentionStatus() == IntentionStatus.INTENT_PASS) {
            // 判断日期维度是否已在时间单位列表中，有则不用处理
            if (hasNotSelectedDateColumn(context, dimensionModel.getTable_field())) {
                // 同比环比或筛选占比的查询需要主动添加日期维度
                if (IntentionClassifierHelper.isYoyOrMom(intention) || IntentionClassifierHelper.isFilterAndProportion(intention)) {
                    handleDateDimension(timeUnitType, fieldName, tableName, behaviours, index);
                }
            }
        }
        return behaviours;
    }

    /**
     * 把日期维度添加到分析中
     */
    private static void handleDateDimension(TimeUnitType timeUnitType, String fieldName,
                                            String tableName,
                                            List<GlobalBehaviour> behaviours, Integer index) {
        // Alias and conversion both follow the unit, so a QUARTER unit gives the alias "季度" and
        // TimeType YEAR_QUARTER. For any other unit value, the SetAlias is still attached with no
        // alias set, and the conversion falls back to YEAR_MONTH_DAY.
        TimeType timeType = getDefaultTimeType(timeUnitType);
        Dimension dimension = new Dimension();
        dimension.setName(fieldName);
        dimension.setTableName(tableName);
        SelectItem selectItem = new SelectItem();
        selectItem.setItem(dimension);
        // The index positions the dimension among the selected items; Integer.MAX_VALUE from parse
        // places it last.
        selectItem.setIndex(index);
        SetAlias setAlias = new SetAlias();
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
        // The alias is attached before the time conversion.
        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addAnalysisBehaviour(transferTimeDimension);
        behaviours.add(selectItem);
    }

    /**
     * Builds the range filter on the date field and wraps it in a SelectFilterItem whose analysis
     * behaviours are the filter followed by a time conversion.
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

        // A bound equal to LocalDate.MIN comes back as null from transferDateStaticValueBean. That
        // side of the range is then left unset, so the range is open there; its wrapper is still
        // created but never attached.
        if (startDateValue != null) {
            dateRangeValueBean.setStart(startDateValueWrapperBean);
        }
        if (endDateValue != null) {
            dateRangeValueBean.setEnd(endDateValueWrapperBean);
        }

        dateBelongFilterBean.setFilterValue(dateRangeValueBean);
        dateBelongFilterBean.setFieldId(context.getFieldInfo(tableName, dimensionModel.getTable_field()).getTransferName());

        dateGroupFilter.setFilterBean(dateBelongFilterBean);
        // Only a SingleFilterBean receives filter level 1, so whether the DateBelongFilterBean set
        // just above gets a level depends on its class hierarchy.
        setFilterLevel(dateGroupFilter);

        SelectFilterItem selectFilterItem = new SelectFilterItem();
        Dimension dimension = new Dimension();
        dimension.setName(context.getFieldInfo(tableName, dimensionModel.getTable_field()).getTransferName());
        dimension.setTableName(tableName);
        selectFilterItem.setItem(dimension);
        TransferTimeDimension transferTimeDimension = new TransferTimeDimension();

        // Comparative and attribution queries convert the column at the intention's granularity,
        // e.g. YEAR_MONTH for a MONTH unit. All other queries use YEAR_MONTH_DAY whatever the time
        // unit.
        if (IntentionClassifierHelper.isYoyOrMom(intention) || IntentionClassifierHelper.isFilterAndProportion(intention) ||
                intentionStatus == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS) {
            //按时间单位进行时间列转换
            transferTimeDimension.setTimeType(getDefaultTimeType(timeUnitType));
        } else {
            transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY);
        }
        // Detail intentions get a DetailFilter sharing the same filter bean instead of the
        // DateGroupFilter; exactly one of the two is attached.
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

    @Nullable
    private static DateStaticValueBean transferDateStaticValueBean(LocalDate date) {
        // LocalDate.MIN marks an absent bound and yields null, which handleDateFilter checks
        // before setting the start or end.
        if (Objects.equals(date, LocalDate.MIN)) {
            return null;
        }
        DateStaticValueBean dateStaticValueBean = new DateStaticValueBean();
        // The parts are plain numbers without zero padding, so month three becomes "3" and day
        // nine becomes "9".
        dateStaticValueBean.setYear(String.valueOf(date.getYear()));
        dateStaticValueBean.setMonth(String.valueOf(date.getMonthValue()));
        dateStaticValueBean.setDay(String.valueOf(date.getDayOfMonth()));
        return dateStaticValueBean;
    }

    private static void setFilterLevel(DateGroupFilter dateGroupFilter) {
        if (dateGroupFilter.getFilterBean() instanceof SingleFilterBean) {
            ((SingleFilterBean) dateGroupFilter.getFilterBean()).setFilterLevel(1);
        }
    }

    /**
     * 判断最后一个时间单位的维度是否不是该日期字段
     */
    private static boolean hasNotSelectedDateColumn(ParserContext context, String tableFieldName) {
        // Returns true when there are no time units. Otherwise only the last unit is checked, and
        // only its table_field is compared, not its table, so earlier units on the same field do
        // not count.
        List<TimeUnit> timeUnits = context.intention().getTime_unit_list();
        if (timeUnits.isEmpty()) {
            return true;
        }
        if (timeUnits.get(timeUnits.size() - 1).getDimension().getTable_field().equals(tableFieldName)) {
            return false;
        }
        return true;
    }

    /**
     * 将意图的日期类型转为平台指定的数据类型
     *
     * @param timeUnitType 意图的日期类型
     * @return 平台指定的数据类型
     */
    private static TimeType getDefaultTimeType(TimeUnitType timeUnitType) {
        // Maps intent units to platform time types one to one; any unlisted unit falls back to
        // YEAR_MONTH_DAY, the same as DAY.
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
