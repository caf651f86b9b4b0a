/*
 * Builds headers from field settings; since it returns nothing, any outcome comes from what the
 * implementation does with the context.
 */
package com.solberix.plugin.conversation.data.format.resolver;

import com.solberix.plugin.conversation.data.format.FieldsHeaderBuilderContext;

public interface FieldsHeaderBuilderResolver {

    /**
     * 根据字段配置构建表头
     *
     * @param context 字段表头构造器上下文对象
     */
    void build(FieldsHeaderBuilderContext context);
}
