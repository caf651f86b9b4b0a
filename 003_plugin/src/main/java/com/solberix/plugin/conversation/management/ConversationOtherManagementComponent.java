/*
 * Declares the "other" settings entry under the intelligent QA configuration option, with sort
 * index 8 and a label taken from localized text. Its full path repeats the parent id and this id
 * after the root, separated by "-_-", so renaming either one means updating the path too.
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
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-other";
    }

    @Override
    public int sortIndex() {
        return 8;
    }

    @Override
    public Atom attach() {
        return ConversationOtherComponent.KEY;
    }

    /**
     * An empty component subclass, whose static KEY singleton is what attach() returns.
     */
    private static class ConversationOtherComponent extends Component {
        public static final ConversationOtherComponent KEY = new ConversationOtherComponent();
    }
}
