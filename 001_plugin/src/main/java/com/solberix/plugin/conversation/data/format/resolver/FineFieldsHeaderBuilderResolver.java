/*
 * Resolves headers in two steps: the factory chooses a builder from the context, and then that
 * builder builds from the same context.
 */
package com.solberix.plugin.conversation.data.format.resolver;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.format.FieldsHeaderBuilderContext;
import com.solberix.plugin.conversation.data.format.factory.FieldsHeaderBuilderFactory;

@AutoBind
public class FineFieldsHeaderBuilderResolver implements FieldsHeaderBuilderResolver {

    /**
     * Looked up once, when the instance is created, so the factory bean must already be obtainable
     * at that point.
     */
    private final FieldsHeaderBuilderFactory fieldsHeaderBuilderFactory = ConversationContext.getBean(FieldsHeaderBuilderFactory.class);

    @Override
    public void build(FieldsHeaderBuilderContext context) {
        fieldsHeaderBuilderFactory.getBuilder(context).build(context);
    }
}
