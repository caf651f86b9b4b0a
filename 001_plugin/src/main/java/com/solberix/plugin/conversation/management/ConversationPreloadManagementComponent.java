/*
 * Registers the preload page beneath "plugin-bi-intelligent-qa-config", reporting its id,
 * localized name, path, sort value and a singleton component key.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationPreloadManagementComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config-preload";
    }

    @Override
    public String displayName() {
        // The key is looked up through the international provider on each call, not cached in this
        // class.
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Config_Preload");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        // This path must stay consistent with id() and parentId(): the root, then the parent, then
        // this id, separated by "-_-".
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-preload";
    }

    @Override
    public int sortIndex() {
        return 2;
    }

    @Override
    public Atom attach() {
        return ConversationPreloadComponent.KEY;
    }

    private static class ConversationPreloadComponent extends Component {
        /**
         * This is the only instance of the private nested class, and attach() returns it.
         */
        public static final ConversationPreloadComponent KEY = new ConversationPreloadComponent();

        private ConversationPreloadComponent() {
        }
    }
}
