/*
 * Defines the top-level option "plugin-bi-intelligent-qa-config" that the sibling pages name as
 * their parent. It has no parentId or fullPath overrides and attaches the shared
 * ConversationConfigComponent key.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.ConversationConfigComponent;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;

public class ConversationManagementComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Config");
    }

    @Override
    public int sortIndex() {
        // The child pages use indices 1 to 9; this entry uses 24.
        return 24;
    }

    @Override
    public Atom attach() {
        return ConversationConfigComponent.KEY;
    }
}
