/*
 * Registers a parser for Expression intent models that contributes no behaviours of its own,
 * because parse always returns an empty list.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.conversation.model.intent.MetricModel;

import java.util.Collections;
import java.util.List;

@Parser("Expression")
public class ExpressionParser implements QueryIntentModelParser<Expression> {
    @Override
    public List<GlobalBehaviour> parse(Expression intentModel, ParserContext context) {
        return Collections.emptyList();
    }

    /**
     * Renders a MetricModel as the field reference ${table_field} and records that field in
     * fieldIds. For any other metric type it returns an empty string and leaves fieldIds
     * unchanged.
     */
    private String getColumnExpression(MetricBase metricBase, List<String> fieldIds) {
        if (metricBase instanceof MetricModel) {
            fieldIds.add(((MetricModel) metricBase).getTable_field());
            return String.format("${%s}", ((MetricModel) metricBase).getTable_field());
        } else {
            return "";
        }
    }

}
