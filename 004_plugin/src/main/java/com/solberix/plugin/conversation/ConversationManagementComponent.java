/*
 * Declares a system-option entry for the plugin's configuration, giving a fixed id and a Chinese
 * display name meaning intelligent Q&A configuration. It also supplies a sort index and attaches
 * the Atom held in ConversationConfigComponent.KEY.
 */
package com.solberix.plugin.conversation;

import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;

public class ConversationManagementComponent extends AbstractSystemOptionProvider {

    public ConversationManagementComponent() {
    }

    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String displayName() {
        return "智能问答配置";
    }

    @Override
    public int sortIndex() {
        return 24;
    }

    @Override
    public Atom attach() {
        return ConversationConfigComponent.KEY;
    }
}
