/*
 * Singleton web component supplying the main script and stylesheet of the plugin front end;
 * ConversationBIRegister lists its KEY last in the client array.
 */
package com.solberix.plugin.conversation;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class ConversationComponentMain extends Component {
    /**
     * Sole instance; the private constructor below prevents any others.
     */
    public static final ConversationComponentMain KEY = new ConversationComponentMain();

    private ConversationComponentMain() {
    }

    @Override
    public ScriptPath script(RequestClient req) {
        return ScriptPath.build(
                "com/solberix/plugin/conversation/web/js/fcb.main.js"
        );
    }

    @Override
    public StylePath style(RequestClient req) {
        return StylePath.build(
                "com/solberix/plugin/conversation/web/css/fcb.main.css"
        );
    }

}
