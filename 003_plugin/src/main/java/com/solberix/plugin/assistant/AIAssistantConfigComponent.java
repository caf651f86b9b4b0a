/*
 * Points the platform at the assistant configuration page's script and stylesheet through one
 * shared component instance.
 */
package com.solberix.plugin.assistant;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class AIAssistantConfigComponent extends Component {
    public static final AIAssistantConfigComponent KEY = new AIAssistantConfigComponent();
    /**
     * Private so KEY stays the only instance; the request passed to either method is ignored, so
     * every client gets the same two config assets.
     */
    private AIAssistantConfigComponent() {}

    @Override
    public ScriptPath script(RequestClient req) {
        return ScriptPath.build("com/solberix/plugin/assistant/web/config/ai_config.js");
    }

    @Override
    public StylePath style(RequestClient req) {
        return StylePath.build("com/solberix/plugin/assistant/web/config/ai_config.css");
    }
}
