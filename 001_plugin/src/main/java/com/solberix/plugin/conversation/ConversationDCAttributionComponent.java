/*
 * Front-end component for the attribution script and stylesheet. It is loaded as a client of the
 * data-fusion ModelComponent through ConversationDCAttributionResourceProvider.
 */
package com.solberix.plugin.conversation;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class ConversationDCAttributionComponent extends Component {
    /**
     * Shared instance listed by the resource provider. The constructor is public, unlike
     * ConversationComponentMain, so nothing prevents extra instances.
     */
    public static final ConversationDCAttributionComponent KEY = new ConversationDCAttributionComponent();

    public ConversationDCAttributionComponent() {
    }

    public StylePath style(RequestClient req) {
        return com.fr.web.struct.category.StylePath.build("com/solberix/plugin/conversation/web/css/fcb.attribution.css");
    }

    public ScriptPath script(RequestClient req) {
        return com.fr.web.struct.category.ScriptPath.build("com/solberix/plugin/conversation/web/js/fcb.attribution.js");
    }
}
