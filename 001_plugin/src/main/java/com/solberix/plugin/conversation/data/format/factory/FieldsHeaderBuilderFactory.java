package com.solberix.plugin.conversation.data.format.factory;

import com.solberix.plugin.conversation.data.format.FieldsHeaderBuilderContext;
import com.solberix.plugin.conversation.data.format.builder.FieldsHeaderBuilder;

/**
 * Picks the builder that fills a context's header. One builder may serve several chart types.
 */
public interface FieldsHeaderBuilderFactory {

    /**
     * 根据 ChartType 获取对应的 FieldsHeaderBuilder 实例
     *
     * @param fieldsHeaderBuilderContext FieldsHeaderBuilder 上下文
     * @return 对应的 FieldsHeaderBuilder 实现
     */
    FieldsHeaderBuilder getBuilder(FieldsHeaderBuilderContext fieldsHeaderBuilderContext);
}
