/*
 * Declares the top-level decision web component: it refers to FineUI and the decision constant
 * atom, and supplies the decision script and stylesheet. Unlike the three sibling components, it
 * does not override children.
 */
package com.solberix.plugin.conversation.component;

import com.solberix.plugin.conversation.constant.ConversationDecisionBIConstant;
import com.fr.web.struct.AssembleComponent;
import com.fr.web.struct.Atom;
import com.fr.web.struct.category.ParserType;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;
import com.fr.web.struct.impl.FineUI;

public class ConversationDecisionBiComponent extends  AssembleComponent{
    public static final ConversationDecisionBiComponent KEY = new ConversationDecisionBiComponent();

    @Override
    public Atom[] refer() {
        return new Atom[]{FineUI.KEY, ConversationDecisionBIConstant.KEY};
    }

    private ConversationDecisionBiComponent(){

    }

    @Override
    public ScriptPath script() {
        return ScriptPath.build("/com/fr/decision/web/resources/dist/decision.bi.min.js");
    }

    @Override
    public StylePath style() {
        // The stylesheet is built with ParserType.DYNAMIC, while the sibling components build
        // theirs from the path alone.
        return StylePath.build("/com/fr/decision/web/resources/dist/decision.bi.min.css", ParserType.DYNAMIC);
    }
}
