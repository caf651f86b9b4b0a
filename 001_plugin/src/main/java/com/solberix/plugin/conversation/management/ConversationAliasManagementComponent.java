/*
 * Declares the alias page as a child option under the parent "plugin-bi-intelligent-qa-config"
 * entry. It supplies the page's id, localized title, path and position, and binds it to a single
 * component key.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationAliasManagementComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config-alias";
    }

    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Config_Alias");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        // The path joins the root, the parent id and this id with "-_-" separators, so it must
        // change together with id() and parentId().
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-alias";
    }

    @Override
    public int sortIndex() {
        return 4;
    }

    @Override
    public Atom attach() {
        return ConversationAliasComponent.KEY;
    }

    private static class ConversationAliasComponent extends Component {
        /**
         * This is the only instance, since the constructor is private; attach() returns it.
         */
        public static final ConversationAliasComponent KEY = new ConversationAliasComponent();

        private ConversationAliasComponent() {
        }
    }
}
