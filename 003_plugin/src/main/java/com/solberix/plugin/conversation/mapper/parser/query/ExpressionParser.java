/*
 * Registers a parser for expression intents whose parse always yields no behaviours, so
 * expressions add nothing to the widget.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.intent.Expression;
import com.solberix.plugin.conversation.model.intent.MetricBase;
import com.solberix.plugin.ai.base.model.intent.MetricModel;

import java.util.Collections;
import java.util.List;

@Parser("Expression")
public class ExpressionParser implements QueryIntentModelParser<Expression> {
    @Override
    public List<GlobalBehaviour> parse(Expression intentModel, ParserContext context) {
        return Collections.emptyList();
    }

    /**
     * For a MetricModel, records its table field in fieldIds and returns it wrapped as ${field},
     * so "sales" becomes "${sales}"; any other metric returns an empty string and leaves fieldIds
     * unchanged.
     */
    private String getColumnExpression(MetricBase metricBase, List<String> fieldIds) {
        if (metricBase instanceof MetricModel) {
            fieldIds.add(((MetricModel) metricBase).getTable_field());
            return String.format("${%s}", ((MetricModel) metricBase).getTable_field());
        }
        return "";
    }
}
