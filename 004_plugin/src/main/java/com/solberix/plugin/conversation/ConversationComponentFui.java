/*
 * Singleton web component that supplies only the fui script and declares no stylesheet;
 * ConversationBIRegister lists its KEY.
 */
package com.solberix.plugin.conversation;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;

public class ConversationComponentFui extends Component {
    /**
     * Only instance, since the constructor is private.
     */
    public static final ConversationComponentFui KEY = new ConversationComponentFui();

    private ConversationComponentFui() {
    }

    @Override
    public ScriptPath script(RequestClient req) {
        return ScriptPath.build(
                "com/solberix/plugin/conversation/web/js/fcb.fui.js"
        );
    }

}
