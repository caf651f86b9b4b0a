/*
 * Maps a time-unit intent, such as "by year" or "by month", to one SelectItem on the date field
 * with a TransferTimeDimension and an alias of the form "field(unit)". Two cases yield nothing:
 * attribution analysis over exactly two dates, and a day unit alongside any AVG calculation.
 * Otherwise the unit picks the time type, with quarter and month switching to their bare forms
 * when IntentionUtils.isDateVs holds. The context's attached time-unit behaviours are added before
 * the alias and the transfer, and a lone time unit with an isolated date and a sort gets the
 * smallest int index.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.model.bi.basic.TimeType;
import com.solberix.plugin.conversation.model.bi.widget.Dimension;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.DatePoint;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;

import java.util.Collections;
import java.util.List;

/**
 * 时间单位
 * <p>
 * eg. 按年、月
 *
 */
@Parser(value = "TimeUnit")
public class TimeUnitParser implements QueryIntentModelParser<TimeUnit> {
    @Override
    public List<GlobalBehaviour> parse(TimeUnit intentModel, ParserContext parserContext) {
        Intention intention = parserContext.intention();
        List<DatePoint> dateList = intention.getDate_list();
        // A null date list or any count other than two lets parsing continue even under
        // attribution analysis.
        if (parserContext.intentionStatus() == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS
                && dateList != null && dateList.size() == 2) {
            //归因分析且包含两个日期时，不解析时间单位
            return Collections.emptyList();
        }
        // Scans every calculation and returns on the first whose metric aggregate is "AVG"; units
        // other than DAY skip the scan.
        if (intentModel.getTime_unit() == TimeUnitType.DAY) {
            List<Calculation> calculationList = intention.getCalculation_list();
            for (Calculation calculation : calculationList) {
                if ("AVG".equals(calculation.getMetric().getAgg_func())) {
                    //按天且存在平均值计算时，不解析时间单位
                    return Collections.emptyList();
                }
            }
        }
        Dimension dim = new Dimension();
        DimensionModel dimensionModel = intentModel.getDimension();
        String fieldName = dimensionModel.getTable_field();
        // The transfer name is both the dimension name and the base of the alias, so the alias
        // tracks the resolved field name.
        String filterFieldName = parserContext.getFieldInfo(dimensionModel.getDefault_table(), fieldName).getTransferName();
        dim.setName(filterFieldName);
        String tableName = dimensionModel.getDefault_table();
        dim.setTableName(tableName);
        SelectItem selectItem = new SelectItem();
        selectItem.setIndex(intentModel.getIndex());
        selectItem.setItem(dim);
        TransferTimeDimension transferTimeDimension = new TransferTimeDimension();
        TimeUnitType timeUnitType = intentModel.getTime_unit();
        SetAlias setAlias = new SetAlias();
        // For example, MONTH on a field resolved to "order_date" yields type YEAR_MONTH, or MONTH
        // when isDateVs holds, and the alias "order_date(" + TimeType.getTimeStr(MONTH) + ")".
        switch (timeUnitType) {
            case YEAR:
                transferTimeDimension.setTimeType(TimeType.YEAR);
                setAlias.setAlias(String.format("%s(%s)", filterFieldName, TimeType.getTimeStr(TimeType.YEAR)));
                break;
            case QUARTER:
                //同比
                transferTimeDimension.setTimeType(IntentionUtils.isDateVs(intention) ? TimeType.QUARTER : TimeType.YEAR_QUARTER);
                setAlias.setAlias(String.format("%s(%s)", filterFieldName, TimeType.getTimeStr(TimeType.QUARTER)));
                break;
            case MONTH:
                transferTimeDimension.setTimeType(IntentionUtils.isDateVs(intention) ? TimeType.MONTH : TimeType.YEAR_MONTH);
                setAlias.setAlias(String.format("%s(%s)", filterFieldName, TimeType.getTimeStr(TimeType.MONTH)));
                break;
            case DAY:
                transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY);
                setAlias.setAlias(String.format("%s(%s)", filterFieldName, TimeType.getTimeStr(TimeType.DAY)));
                break;
            case WEEK:
                transferTimeDimension.setTimeType(TimeType.YEAR_WEEK);
                setAlias.setAlias(String.format("%s(%s)", filterFieldName, TimeType.getTimeStr(TimeType.WEEK)));
                break;
            // Other unit types leave both the time type and the alias unset, yet both behaviours
            // are still attached below.
            default:
                break;
        }
        // Attached time-unit behaviours are added first, so they precede the alias and the time
        // transfer in the item's behaviour list.
        List<AnalysisBehaviour> attachDimensionBehaviours = parserContext.getAttachTimeUnitBehaviours(tableName, fieldName, timeUnitType);
        selectItem.addAnalysisBehaviours(attachDimensionBehaviours);
        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addAnalysisBehaviour(transferTimeDimension);
        // Integer.MIN_VALUE replaces the intent's index only when this is the sole time unit, the
        // date is isolated and a sort exists; getTime_unit_list must not be null here.
        if (intention.getTime_unit_list().size() == 1 && IntentionClassifierHelper.isIsolatedDate(intention) && IntentionClassifierHelper.existSort(intention)) {
            selectItem.setIndex(Integer.MIN_VALUE);
        }
        return Collections.singletonList(selectItem);
    }
}
