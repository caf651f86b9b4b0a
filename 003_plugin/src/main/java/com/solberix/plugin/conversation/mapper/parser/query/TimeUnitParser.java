/*
 * Turns a time-unit intent into one select item that groups a date dimension at a chosen
 * granularity. Under attribution analysis with exactly two date points it returns nothing.
 * Otherwise it builds a Dimension from the field's transfer name and table and wraps it in a
 * SelectItem. It then attaches context-supplied behaviours, an alias and a time-type transfer,
 * where the time type and the localized alias label both follow from the intent's time unit.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.basic.TimeType;
import com.solberix.plugin.ai.base.model.bi.widget.Dimension;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.ai.base.model.intent.DatePoint;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * @description ：Intention解析，TimeUnit到BI组件的解析
 */
@Parser("TimeUnit")
public class TimeUnitParser implements QueryIntentModelParser<TimeUnit> {

    @Override
    public List<GlobalBehaviour> parse(TimeUnit intentModel, ParserContext context) {
        Intention intention = context.intention();
        List<DatePoint> dateList = intention.getDate_list();
        IntentionStatus status = context.intentionStatus();
        // Only this exact combination yields an empty list; a null date list or one of any other
        // size takes the normal path.
        if (status == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS
                && dateList != null
                && dateList.size() == 2) {
            return Collections.emptyList();
        } else {
            Dimension dimension = new Dimension();
            DimensionModel dimensionModel = intentModel.getDimension();
            String fieldName = dimensionModel.getTable_field();
            // The dimension is named by the context's transfer name for this table and field, not
            // by the raw field name; the same name is reused as the alias prefix below.
            String transferName = context.getFieldInfo(dimensionModel.getDefault_table(), fieldName).getTransferName();
            dimension.setName(transferName);
            String tableName = dimensionModel.getDefault_table();
            dimension.setTableName(tableName);

            SelectItem selectItem = new SelectItem();
            // The index is copied from the intent but may be replaced by Integer.MIN_VALUE further
            // down.
            selectItem.setIndex(intentModel.getIndex());
            selectItem.setItem(dimension);

            TransferTimeDimension transferTimeDimension = new TransferTimeDimension();
            TimeUnitType timeUnitType = intentModel.getTime_unit();

            SetAlias setAlias = new SetAlias();
            Locale locale = context.getLocale();
            // Each case sets both the time type and the alias label. For example, the transfer
            // name "order_date" with MONTH gives the alias "order_date(<localized month label>)".
            // Any unit not listed leaves both the time type and the alias unset.
            switch (timeUnitType) {
                case YEAR:
                    transferTimeDimension.setTimeType(TimeType.YEAR);
                    setAlias.setAlias(String.format("%s(%s)", transferName, TimeType.getTimeStr(TimeType.YEAR, locale)));
                    break;
                case QUARTER:
                    // When IntentionUtils.isDateVs holds, the bare QUARTER type is used; otherwise
                    // YEAR_QUARTER keeps the year in the grouping. MONTH follows the same choice
                    // between MONTH and YEAR_MONTH.
                    transferTimeDimension.setTimeType(IntentionUtils.isDateVs(intention) ? TimeType.QUARTER : TimeType.YEAR_QUARTER);
                    setAlias.setAlias(String.format("%s(%s)", transferName, TimeType.getTimeStr(TimeType.QUARTER, locale)));
                    break;
                case MONTH:
                    transferTimeDimension.setTimeType(IntentionUtils.isDateVs(intention) ? TimeType.MONTH : TimeType.YEAR_MONTH);
                    setAlias.setAlias(String.format("%s(%s)", transferName, TimeType.getTimeStr(TimeType.MONTH, locale)));
                    break;
                case DAY:
                    // DAY, WEEK, HOUR, MINUTE and SECOND always map to year-prefixed types,
                    // whatever isDateVs returns.
                    transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY);
                    setAlias.setAlias(String.format("%s(%s)", transferName, TimeType.getTimeStr(TimeType.DAY, locale)));
                    break;
                case WEEK:
                    transferTimeDimension.setTimeType(TimeType.YEAR_WEEK);
                    setAlias.setAlias(String.format("%s(%s)", transferName, TimeType.getTimeStr(TimeType.WEEK, locale)));
                    break;
                case HOUR:
                    transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY_HOUR);
                    setAlias.setAlias(String.format("%s(%s)", transferName, TimeType.getTimeStr(TimeType.HOUR, locale)));
                    break;
                case MINUTE:
                    transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY_HOUR_MINUTE);
                    setAlias.setAlias(String.format("%s(%s)", transferName, TimeType.getTimeStr(TimeType.MINUTE, locale)));
                    break;
                case SECOND:
                    transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND);
                    setAlias.setAlias(String.format("%s(%s)", transferName, TimeType.getTimeStr(TimeType.SECOND, locale)));
                    break;
                default:
                    break;
            }

            // Behaviours are added in this order: the context's attached ones first, then the
            // alias, then the time-type transfer.
            List<AnalysisBehaviour> attachDimensionBehaviours = context.getAttachTimeUnitBehaviours(tableName, fieldName, timeUnitType);
            selectItem.addAnalysisBehaviours(attachDimensionBehaviours);
            selectItem.addAnalysisBehaviour(setAlias);
            selectItem.addAnalysisBehaviour(transferTimeDimension);
            // A single time unit together with an isolated date and a sort in the intention forces
            // the index to the smallest int value, overriding the intent's own index.
            if (intention.getTime_unit_list().size() == 1 && IntentionClassifierHelper.isIsolatedDate(intention)
                    && IntentionClassifierHelper.existSort(intention)) {
                selectItem.setIndex(Integer.MIN_VALUE);
            }
            return Collections.singletonList(selectItem);
        }
    }
}
