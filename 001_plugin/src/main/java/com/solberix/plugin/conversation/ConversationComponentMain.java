/*
 * Front-end component that points the platform to this plugin's main JavaScript bundle and
 * stylesheet, both loaded from the plugin's classpath web folder.
 */
package com.solberix.plugin.conversation;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class ConversationComponentMain extends Component {

    private ConversationComponentMain() {
    }

    /**
     * Shared instance, and the private constructor keeps it the only one. ConversationBIRegister
     * lists this KEY as a client.
     */
    public static final ConversationComponentMain KEY = new ConversationComponentMain();

    @Override
    public ScriptPath script(RequestClient req) {
        // The file name is fixed here, so it must be changed whenever the built bundle file is
        // renamed.
        return ScriptPath.build("com/solberix/plugin/conversation/web/js/fcb.main.74a41e056a0b800b5f24.js");

    }

    @Override
    public StylePath style(RequestClient req) {
        return StylePath.build("com/solberix/plugin/conversation/web/css/fcb.main.36dd087885f4622a377e.css");

    }

}
