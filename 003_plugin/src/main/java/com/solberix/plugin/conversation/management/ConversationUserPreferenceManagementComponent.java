/*
 * Declares the user preference settings entry under the intelligent QA configuration option, with
 * sort index 7, the lowest among the sibling entries shown. The full path repeats the parent id
 * and this id after the root, joined by "-_-", and has to change with them.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationUserPreferenceManagementComponent extends AbstractSystemOptionProvider {
    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config-user-preference";
    }

    /**
     * The label is fetched on each call from the international provider's local text for this key.
     */
    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("FineP-Plugin-ChatBI_Config_User_Preference");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-user-preference";
    }

    @Override
    public int sortIndex() {
        return 7;
    }

    @Override
    public Atom attach() {
        return ConversationUserPreferenceComponent.KEY;
    }

    private static class ConversationUserPreferenceComponent extends Component {
        public static final ConversationUserPreferenceComponent KEY = new ConversationUserPreferenceComponent();
    }
}
