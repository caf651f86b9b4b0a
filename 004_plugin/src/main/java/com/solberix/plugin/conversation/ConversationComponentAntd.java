/*
 * Singleton web component pointing at the antd script and stylesheet bundled under the plugin's
 * web resources; ConversationBIRegister lists its KEY.
 */
package com.solberix.plugin.conversation;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class ConversationComponentAntd extends Component {
    /**
     * The private constructor leaves KEY as the only instance, and other code refers to this
     * component through it.
     */
    public static final ConversationComponentAntd KEY = new ConversationComponentAntd();

    private ConversationComponentAntd() {
    }

    @Override
    public ScriptPath script(RequestClient req) {
        return ScriptPath.build(
                "com/solberix/plugin/conversation/web/js/fcb.antd.js"
        );
    }

    @Override
    public StylePath style(RequestClient req) {
        return StylePath.build(
                "com/solberix/plugin/conversation/web/css/fcb.antd.css"
        );
    }
}
