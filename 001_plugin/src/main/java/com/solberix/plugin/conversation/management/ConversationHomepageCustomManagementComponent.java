/*
 * Describes the home-page customization entry as a child of "plugin-bi-intelligent-qa-config",
 * with its id, localized label, path, ordering index and the component it attaches.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationHomepageCustomManagementComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        // This id differs from the i18n key suffix "Home_Page_Custom", and fullPath() repeats it
        // verbatim, so the two must stay equal.
        return "plugin-bi-intelligent-qa-config-home-page";
    }

    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Config_Home_Page_Custom");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-home-page";
    }

    @Override
    public int sortIndex() {
        return 8;
    }

    @Override
    public Atom attach() {
        return ConversationHomepageCustomComponent.KEY;
    }

    private static class ConversationHomepageCustomComponent extends Component {
        /**
         * Nothing else can construct the nested class, so every attach() call yields this same
         * object.
         */
        public static final ConversationHomepageCustomComponent KEY = new ConversationHomepageCustomComponent();

        private ConversationHomepageCustomComponent() {
        }
    }
}
