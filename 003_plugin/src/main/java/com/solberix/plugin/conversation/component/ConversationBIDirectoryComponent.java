/*
 * Declares one web component for the platform's structure registry to assemble: a directory script
 * bundle and a shared stylesheet under the decision web resources, the two atoms it refers to, and
 * the children the Registry holds for its class. Code reaches it through the KEY instance.
 */
package com.solberix.plugin.conversation.component;

import com.solberix.conf.internalimp.component.CommonConfConstantComponent;
import com.solberix.plugin.conversation.constant.ConversationDecisionBIConstant;
import com.fr.web.struct.AssembleComponent;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Registry;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class ConversationBIDirectoryComponent extends AssembleComponent {

    /**
     * This is the only instance, because the constructor is private; other components refer to
     * this one through this field.
     */
    public static final ConversationBIDirectoryComponent KEY = new ConversationBIDirectoryComponent();

    private ConversationBIDirectoryComponent() {
    }

    @Override
    public Atom[] refer() {
        return new Atom[]{ConversationDecisionBIConstant.KEY, CommonConfConstantComponent.KEY};
    }

    @Override
    public ScriptPath script() {
        return ScriptPath.build("/com/fr/decision/web/resources/dist/directory.bi.min.js");
    }

    @Override
    public StylePath style() {
        return StylePath.build("/com/fr/decision/web/resources/dist/single.bi.min.css");
    }

    @Override
    public Atom[] children() {
        return Registry.getChildren(ConversationBIDirectoryComponent.class);
    }
}
