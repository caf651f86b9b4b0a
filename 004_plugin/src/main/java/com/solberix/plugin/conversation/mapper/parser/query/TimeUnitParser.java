/*
 * Turns one TimeUnit intent model into at most one select item for a time dimension. Nothing is
 * produced when an attribution analysis carries exactly two dates, or when the unit is DAY and any
 * calculation averages. Otherwise the item wraps a Dimension for the model's field, named by the
 * transfer name the context reports. It also carries context-supplied behaviours, an alias made of
 * that name plus a unit suffix, and a time-type conversion. Its index normally comes from the
 * model and decides its place once IntentionParser sorts all behaviours.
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

@Parser("TimeUnit")
public class TimeUnitParser implements QueryIntentModelParser<TimeUnit> {

    @Override
    public List<GlobalBehaviour> parse(TimeUnit intentModel, ParserContext context) {

        Intention intention = context.intention();
        List<DatePoint> dateList = intention.getDate_list();
        // Both conditions must hold: the status is attribution analysis and the date list has
        // exactly two entries; a null list or any other size carries on.
        if (context.intentionStatus() == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS && dateList != null && dateList.size() == 2) {
            return Collections.emptyList();
        }

        // 如果时间单位为天并且任一计算为平均，则不生成时间维度的字段
        if (intentModel.getTime_unit() == TimeUnitType.DAY) {
            List<Calculation> calculationList = intention.getCalculation_list();
            for (Calculation calculation : calculationList) {
                // Putting the constant first keeps a null agg_func from throwing; a single AVG
                // calculation anywhere in the list is enough to skip.
                if ("AVG".equals(calculation.getMetric().getAgg_func())) {
                    return Collections.emptyList();
                }
            }
        }
        Dimension dimension = new Dimension();
        DimensionModel dimensionModel = intentModel.getDimension();
        String fieldName = dimensionModel.getTable_field();
        // The transfer name serves both as the dimension name and as the base of the alias set in
        // the switch below.
        String transferName = context.getFieldInfo(dimensionModel.getDefault_table(), fieldName).getTransferName();
        dimension.setName(transferName);
        String tableName = dimensionModel.getDefault_table();
        dimension.setTableName(tableName);

        SelectItem selectItem = new SelectItem();
        // The model's index is copied so that IntentionParser's sort places this item among the
        // other behaviours.
        selectItem.setIndex(intentModel.getIndex());
        selectItem.setItem(dimension);

        TransferTimeDimension transferTimeDimension = new TransferTimeDimension();

        TimeUnitType timeUnitType = intentModel.getTime_unit();


        SetAlias setAlias = new SetAlias();
        // A unit outside these five leaves the alias and time type unset, yet both behaviours are
        // still attached below.
        switch (timeUnitType) {
            case YEAR:
                transferTimeDimension.setTimeType(TimeType.YEAR);
                setAlias.setAlias(transferName + "(年)");
                break;
            case QUARTER:
                // For a date comparison the bare QUARTER type is used, otherwise YEAR_QUARTER;
                // MONTH below follows the same rule with MONTH and YEAR_MONTH.
                transferTimeDimension.setTimeType(IntentionUtils.isDateVs(intention) ? TimeType.QUARTER : TimeType.YEAR_QUARTER);
                setAlias.setAlias(transferName + "(季度)");
                break;
            case MONTH:
                transferTimeDimension.setTimeType(IntentionUtils.isDateVs(intention) ? TimeType.MONTH : TimeType.YEAR_MONTH);
                setAlias.setAlias(transferName + "(月)");
                break;
            case DAY:
                transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY);
                setAlias.setAlias(transferName + "(日)");
                break;
            case WEEK:
                transferTimeDimension.setTimeType(TimeType.YEAR_WEEK);
                setAlias.setAlias(transferName + "(周)");
                break;
            default:
                break;
        }

        // Behaviours supplied by the context for this table, field and unit are added ahead of the
        // alias and the time-type conversion.
        List<AnalysisBehaviour> attachDimensionBehaviours = context.getAttachTimeUnitBehaviours(tableName, fieldName, timeUnitType);
        selectItem.addAnalysisBehaviours(attachDimensionBehaviours);

        selectItem.addAnalysisBehaviour(setAlias);
        selectItem.addAnalysisBehaviour(transferTimeDimension);
        // 如果只有一个时间单位、日期孤立且存在排序，则输出的维度排在最前
        if (intention.getTime_unit_list().size() == 1 && IntentionClassifierHelper.isIsolatedDate(intention) && IntentionClassifierHelper.existSort(intention)) {
            // 将这个维度设置为最小整形数
            selectItem.setIndex(Integer.MIN_VALUE);
        }
        // Returns an immutable one-element list, as the early returns give an immutable empty one;
        // when the Integer.MIN_VALUE override above applies, the item sorts ahead of every
        // behaviour with a larger index.
        return Collections.singletonList(selectItem);
    }

}
