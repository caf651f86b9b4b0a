/*
 * Declares the homepage customization settings entry under the same intelligent QA configuration
 * parent, with its label taken from the international provider's local text. Its full path is the
 * root, the parent id and this id joined by "-_-", so it must be kept in step with both.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationHomepageCustomManagementComponent extends AbstractSystemOptionProvider {
    @Override
    public String id() {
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

    /**
     * Sort index 9, while the sibling entries shown use 7, 8, 11, 12 and 13.
     */
    @Override
    public int sortIndex() {
        return 9;
    }

    @Override
    public Atom attach() {
        return ConversationHomepageCustomComponent.KEY;
    }

    private static class ConversationHomepageCustomComponent extends Component {
        public static final ConversationHomepageCustomComponent KEY = new ConversationHomepageCustomComponent();
    }
}
