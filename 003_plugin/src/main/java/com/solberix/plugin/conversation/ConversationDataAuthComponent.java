/*
 * Registers the data-query system option beneath plugin-bi-intelligent-qa, with id
 * plugin-bi-intelligent-data-qa and a localized display name. Its hard-coded fullPath must stay in
 * step with id and parentId: root, parent and id joined by -_-. sortIndex is 1, against 2 for the
 * dashboard sibling. attach returns one shared, bodiless Component key.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationDataAuthComponent extends AbstractSystemOptionProvider {
    @Override
    public String id() {
        return "plugin-bi-intelligent-data-qa";
    }

    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Query_Data");
    }


    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa";
    }

    @Override
    public String fullPath() {
        return "decision-management-root-_-plugin-bi-intelligent-qa-_-plugin-bi-intelligent-data-qa";
    }

    @Override
    public int sortIndex() {
        return 1;
    }

    @Override
    public Atom attach() {
        return ConversationDataComponent.KEY;
    }

    /**
     * The static KEY is created once when the class is initialized, so every attach call returns
     * the same object.
     */
    private static class ConversationDataComponent extends Component {
        public static final ConversationDataAuthComponent.ConversationDataComponent KEY = new ConversationDataAuthComponent.ConversationDataComponent();
    }
}
