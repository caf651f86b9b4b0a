/*
 * Turns one dimension of a parsed intention into a single SelectItem that carries the field's
 * transfer name and table. It looks the field up in the context and, for detail intentions only,
 * drops a missing column with a warning. It marks date-time columns for a time transfer down to
 * the second and attaches any extra behaviours the context holds for the field.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.basic.TimeType;
import com.solberix.plugin.ai.base.model.bi.widget.Dimension;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.TransferTimeDimension;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;

@Parser("Dimension")
public class DimensionParser implements QueryIntentModelParser<DimensionModel> {

    @Override
    public List<GlobalBehaviour> parse(DimensionModel intentModel, ParserContext context) {
        SelectItem selectItem = new SelectItem();
        com.solberix.plugin.ai.base.model.bi.widget.Dimension dimension = new com.solberix.plugin.ai.base.model.bi.widget.Dimension();
        String tableName = intentModel.getDefault_table();
        String fieldName = intentModel.getTable_field();
        TableFieldInfo fieldInfo;
        // A missing column is tolerated only for detail intentions, which return an empty list so
        // that IntentionParser simply adds nothing; any other intention rethrows the
        // ColumnNotFoundException.
        try {
            fieldInfo = context.getFieldInfo(tableName, fieldName);
        } catch (ColumnNotFoundException e) {
            if (IntentionUtils.isDetailIntention(context)) {
                FineLoggerFactory.getLogger().warn("field not found in table, ignore in detail table!");
                return Collections.emptyList();
            }
            throw e;
        }
        // 字段类型 48、49 视为日期字段
        boolean dateColumn = fieldInfo.getType() == 48 || fieldInfo.getType() == 49;
        // Both tests must pass: a type 48 or 49 column whose parse info flags it as date-time gets
        // a TransferTimeDimension down to the second, and other date columns get none.
        if (dateColumn && context.getFieldParseInfo(tableName, fieldName).getFieldSymbols().getIsDateTime()) {
            TransferTimeDimension transferTimeDimension = new TransferTimeDimension();
            transferTimeDimension.setTimeType(TimeType.YEAR_MONTH_DAY_HOUR_MINUTE_SECOND);
            selectItem.addAnalysisBehaviour(transferTimeDimension);
        }
        dimension.setName(fieldInfo.getTransferName());
        dimension.setTableName(tableName);
        selectItem.setItem(dimension);
        // The intent's own index is kept unshifted, so IntentionParser sorts this item among the
        // other behaviours by that value.
        selectItem.setIndex(intentModel.getIndex());
        List<AnalysisBehaviour> attachDimensionBehaviours = context.getAttachDimensionBehaviours(tableName, fieldName);
        selectItem.addAnalysisBehaviours(attachDimensionBehaviours);
        return Collections.singletonList(selectItem);
    }

}
