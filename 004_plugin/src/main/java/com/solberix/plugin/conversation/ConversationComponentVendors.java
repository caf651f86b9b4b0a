/*
 * Singleton web component supplying only the vendors script, with no stylesheet;
 * ConversationBIRegister includes its KEY.
 */
package com.solberix.plugin.conversation;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;

public class ConversationComponentVendors extends Component {
    /**
     * Sole instance, because the constructor is private.
     */
    public static final ConversationComponentVendors KEY = new ConversationComponentVendors();

    private ConversationComponentVendors() {
    }

    @Override
    public ScriptPath script(RequestClient req) {
        return ScriptPath.build(
                "com/solberix/plugin/conversation/web/js/fcb.vendors.js"
        );
    }
}
