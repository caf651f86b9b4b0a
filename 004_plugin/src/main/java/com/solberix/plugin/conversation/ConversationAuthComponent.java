/*
 * Registers a system option with id plugin-bi-intelligent-qa and sort index 25, attached under
 * ConversationConfigComponent; the controllers use the same id in VisitRefer.
 */
package com.solberix.plugin.conversation;

import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;

public class ConversationAuthComponent extends AbstractSystemOptionProvider {
    @Override
    public String id() {
        return "plugin-bi-intelligent-qa";
    }

    @Override
    public String displayName() {
        return "智能问答";
    }

    @Override
    public int sortIndex() {
        return 25;
    }

    @Override
    public Atom attach() {
        return ConversationConfigComponent.KEY;
    }


}
