/*
 * A single shared web component whose script comes from the class named
 * ConversationBIConstantGenerator, referenced as FileType.CLASS, and which has no stylesheet.
 */
package com.solberix.plugin.conversation.constant;

import com.fr.web.struct.Component;
import com.fr.web.struct.category.FileType;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class ConversationDecisionBIConstant extends Component {
    /**
     * This is the only instance, because the constructor is private.
     */
    public static final ConversationDecisionBIConstant KEY = new ConversationDecisionBIConstant();

    /**
     * 私有化构造，不提供给外界new
     */
    private ConversationDecisionBIConstant() {
    }

    @Override
    public ScriptPath script() {
        return ScriptPath.build(ConversationBIConstantGenerator.class.getName(), FileType.CLASS);
    }

    @Override
    public StylePath style() {
        return StylePath.EMPTY;
    }
}
