/*
 * Supplies the "other" settings entry under the "plugin-bi-intelligent-qa-config" parent, with its
 * id, i18n label, path, order 7 and its own component key.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationOtherManagementComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config-other";
    }

    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Config_Other");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        // Follows the same pattern as the sibling pages: the root, then the parent id, then this
        // page's id, joined by "-_-".
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-other";
    }

    @Override
    public int sortIndex() {
        return 7;
    }

    @Override
    public Atom attach() {
        return ConversationOtherComponent.KEY;
    }

    private static class ConversationOtherComponent extends Component {
        /**
         * This is the sole instance; the private constructor stops other code from creating more,
         * and attach() always returns this one.
         */
        public static final ConversationOtherComponent KEY = new ConversationOtherComponent();

        private ConversationOtherComponent() {
        }
    }
}
