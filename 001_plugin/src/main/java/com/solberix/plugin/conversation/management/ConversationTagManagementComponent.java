/*
 * Declares the tag page as a child of "plugin-bi-intelligent-qa-config", giving its id, localized
 * label, full path, index 3 and a singleton component key.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationTagManagementComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config-tag";
    }

    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Config_Tag");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        // The literal embeds both parentId() and id(), joined to the root by "-_-", so it must be
        // edited along with them.
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-tag";
    }

    @Override
    public int sortIndex() {
        return 3;
    }

    @Override
    public Atom attach() {
        return ConversationTagComponent.KEY;
    }

    private static class ConversationTagComponent extends Component {
        /**
         * Private construction makes this the lone instance that attach() returns.
         */
        public static final ConversationTagComponent KEY = new ConversationTagComponent();

        private ConversationTagComponent() {
        }
    }
}
