/*
 * Maps a plain dimension intent, such as the category in "sales by category", to one SelectItem
 * named by the field's transfer name, with the intent's index and the context's attached dimension
 * behaviours. When the field is missing from its table, a detail intention logs a warning and
 * yields an empty list, and any other intention rethrows the ColumnNotFoundException.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.model.bi.widget.Dimension;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;

/**
 * 维度
 * <p>
 * eg. 类目的销售
 * <p>
 *
 */
@Parser(value = "Dimension")
public class DimensionParser implements QueryIntentModelParser<DimensionModel> {
    @Override
    public List<GlobalBehaviour> parse(DimensionModel intentModel, ParserContext parserContext) {
        SelectItem selectItem = new SelectItem();
        Dimension dim = new Dimension();
        String tableName = intentModel.getDefault_table();
        String fieldName = intentModel.getTable_field();
        TableFieldInfo fieldInfo;
        try {
            fieldInfo = parserContext.getFieldInfo(tableName, fieldName);
        } catch (ColumnNotFoundException e) {
            // Only detail queries tolerate a missing column, so a detail table still renders its
            // other columns; aggregated queries fail fast.
            if (IntentionUtils.isDetailIntention(parserContext.intention())) {
                FineLoggerFactory.getLogger().warn("field not found in table, ignore in detail table!");
                return Collections.emptyList();
            }
            throw e;
        }
        dim.setName(fieldInfo.getTransferName());
        dim.setTableName(tableName);
        selectItem.setItem(dim);
        // The intent's index is passed through unchanged as the sort position.
        selectItem.setIndex(intentModel.getIndex());

        // Attached behaviours are keyed by the raw field name, not by the transfer name set on the
        // dimension.
        List<AnalysisBehaviour> attachDimensionBehaviours = parserContext.getAttachDimensionBehaviours(tableName, fieldName);
        selectItem.addAnalysisBehaviours(attachDimensionBehaviours);

        return Collections.singletonList(selectItem);
    }
}
