/*
 * The private constructor makes KEY the single instance, used as a shared attach point.
 */
package com.solberix.plugin.conversation;

import com.fr.web.struct.Component;

public class ConversationConfigComponent extends Component {

    public static final ConversationConfigComponent KEY = new ConversationConfigComponent();

    private ConversationConfigComponent() {
    }
}
