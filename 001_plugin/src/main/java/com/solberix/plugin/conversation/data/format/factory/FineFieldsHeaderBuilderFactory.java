/*
 * Picks the header builder for a request. The constructor fetches two named builders from
 * ConversationContext and indexes each under every chart type it declares. getBuilder first sends
 * any request whose subject id passes ConversationSubjectUtil.isDCSubjectId to a third named
 * builder; otherwise it looks the chart type up in that index.
 */
package com.solberix.plugin.conversation.data.format.factory;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.format.FieldsHeaderBuilderContext;
import com.solberix.plugin.conversation.data.format.builder.FieldsHeaderBuilder;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AutoBind
public class FineFieldsHeaderBuilderFactory implements FieldsHeaderBuilderFactory {
    /**
     * The map is static but filled by the constructor, so all instances share this one map and
     * each new instance puts the same entries again.
     */
    private static final Map<ChartType, FieldsHeaderBuilder> builderMap = new HashMap<>();

    public FineFieldsHeaderBuilderFactory() {
        FieldsHeaderBuilder tableFieldsHeaderBuilder = ConversationContext.getBean(FieldsHeaderBuilder.class, "tableFieldsHeaderBuilder");
        FieldsHeaderBuilder vanChartFieldsHeaderBuilder = ConversationContext.getBean(FieldsHeaderBuilder.class, "vanChartFieldsHeaderBuilder");

        // register
        register(tableFieldsHeaderBuilder, tableFieldsHeaderBuilder.getSupportedChartTypes());
        // Registered second, so for a chart type that both builders declare, this builder replaces
        // the table builder.
        register(vanChartFieldsHeaderBuilder, vanChartFieldsHeaderBuilder.getSupportedChartTypes());
    }

    private static void register(FieldsHeaderBuilder builder, List<ChartType> types) {
        for (ChartType type : types) {
            builderMap.put(type, builder);
        }
    }

    @Override
    public FieldsHeaderBuilder getBuilder(FieldsHeaderBuilderContext fieldsHeaderBuilderContext) {
        if (fieldsHeaderBuilderContext.getSubjectSchemaBean() != null
                && ConversationSubjectUtil.isDCSubjectId(fieldsHeaderBuilderContext.getSubjectSchemaBean().getSubjectId())) {
            return ConversationContext.getBean(FieldsHeaderBuilder.class, "dCTableFieldsHeaderBuilder");
        }
        ChartType chartType = fieldsHeaderBuilderContext.getChartType();
        FieldsHeaderBuilder builder = builderMap.get(chartType);
        // Reached for any chart type that neither builder declared, since HashMap.get returns null
        // for a missing key.
        if (builder == null) {
            throw new UnsupportedOperationException(String.format("%s_%s", "[FineFieldsHeaderBuilderFactory] error chartType :", chartType));
        }
        return builder;
    }
}
