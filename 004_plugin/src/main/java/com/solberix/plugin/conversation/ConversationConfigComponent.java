/*
 * Singleton component with no resources, used by ConversationAuthComponent as its attach point.
 */
package com.solberix.plugin.conversation;

import com.fr.web.struct.Component;

public class ConversationConfigComponent extends Component {

    public static final ConversationConfigComponent KEY = new ConversationConfigComponent();

    private ConversationConfigComponent() {
    }

}
