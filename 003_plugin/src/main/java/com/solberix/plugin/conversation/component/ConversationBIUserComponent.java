/*
 * Declares the user web component: the user script bundle, the shared single.bi.min.css
 * stylesheet, the same two referred atoms as the directory component, and children taken from the
 * Registry under this class.
 */
package com.solberix.plugin.conversation.component;

import com.solberix.conf.internalimp.component.CommonConfConstantComponent;
import com.solberix.plugin.conversation.constant.ConversationDecisionBIConstant;
import com.fr.web.struct.AssembleComponent;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Registry;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class ConversationBIUserComponent extends AssembleComponent {

	/**
	 * Built once when the class loads; the private constructor leaves this as the only instance.
	 */
	public static final ConversationBIUserComponent KEY = new ConversationBIUserComponent();

	private ConversationBIUserComponent() {

	}

	@Override
	public Atom[] refer() {
		return new Atom[]{ConversationDecisionBIConstant.KEY, CommonConfConstantComponent.KEY};
	}

	@Override
	public ScriptPath script() {
		return ScriptPath.build("/com/fr/decision/web/resources/dist/user.bi.min.js");
	}

	@Override
	public StylePath style() {
		return StylePath.build("/com/fr/decision/web/resources/dist/single.bi.min.css");
	}

	@Override
	public Atom[] children() {
		return Registry.getChildren(ConversationBIUserComponent.class);
	}
}
