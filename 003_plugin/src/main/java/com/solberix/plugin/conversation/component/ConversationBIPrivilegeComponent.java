/*
 * Declares the privilege web component: the privilege script bundle, the single.bi.min.css
 * stylesheet also used by the directory and user components, and children looked up in the
 * Registry under this class.
 */
package com.solberix.plugin.conversation.component;

import com.solberix.conf.internalimp.component.BusinessConfigureComponent;
import com.solberix.conf.internalimp.component.CommonConfConstantComponent;
import com.solberix.plugin.conversation.constant.ConversationDecisionBIConstant;
import com.fr.web.struct.AssembleComponent;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Registry;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class ConversationBIPrivilegeComponent extends AssembleComponent {

    public static final ConversationBIPrivilegeComponent KEY = new ConversationBIPrivilegeComponent();

    private ConversationBIPrivilegeComponent() {
    }

    @Override
    public Atom[] refer() {
        // Of the three components that share single.bi.min.css, this is the only one that also
        // lists BusinessConfigureComponent, after the decision constant and common-conf atoms.
        return new Atom[]{ConversationDecisionBIConstant.KEY, CommonConfConstantComponent.KEY, BusinessConfigureComponent.KEY};
    }

    @Override
    public ScriptPath script() {
        return ScriptPath.build("/com/fr/decision/web/resources/dist/privilege.bi.min.js");
    }

    @Override
    public StylePath style() {
        return StylePath.build("/com/fr/decision/web/resources/dist/single.bi.min.css");
    }

    @Override
    public Atom[] children() {
        return Registry.getChildren(ConversationBIPrivilegeComponent.class);
    }
}
