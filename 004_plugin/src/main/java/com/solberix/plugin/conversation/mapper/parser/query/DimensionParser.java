/*
 * Maps a grouping dimension of the intent to a single SelectItem that selects the field under its
 * transfer name and keeps the dimension's index for ordering. It also attaches any analysis
 * behaviours the context holds for that table and field.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.model.bi.widget.Dimension;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.intent.DimensionModel;

import java.util.Collections;
import java.util.List;

@Parser("Dimension")
public class DimensionParser implements QueryIntentModelParser<DimensionModel> {
    @Override
    public List<GlobalBehaviour> parse(DimensionModel intentModel, ParserContext context) {
        SelectItem selectItem = new SelectItem();
        Dimension dimension = new Dimension();
        // 解析名称

        String tableName = intentModel.getDefault_table();
        String fieldName = intentModel.getTable_field();
        dimension.setName(context.getFieldInfo(tableName, fieldName).getTransferName());
        dimension.setTableName(tableName);
        selectItem.setItem(dimension);
        selectItem.setIndex(intentModel.getIndex());
        // Behaviours are looked up by the raw table and field names, not by the transfer name used
        // as the dimension's name.
        List<AnalysisBehaviour> attachDimensionBehaviours = context.getAttachDimensionBehaviours(tableName, fieldName);
        selectItem.addAnalysisBehaviours(attachDimensionBehaviours);
        return Collections.singletonList(selectItem);
    }
}
