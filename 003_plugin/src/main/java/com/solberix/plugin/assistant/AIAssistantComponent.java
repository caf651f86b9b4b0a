/*
 * Points the platform at the assistant's front-end script and stylesheet through one shared
 * component instance.
 */
package com.solberix.plugin.assistant;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class AIAssistantComponent extends Component {
    public static final AIAssistantComponent KEY = new AIAssistantComponent();
    /**
     * Private so KEY stays the only instance; both asset methods ignore the request and always
     * return the same fixed classpath paths.
     */
    private AIAssistantComponent() {}

    @Override
    public ScriptPath script(RequestClient req) {
        return ScriptPath.build("com/solberix/plugin/assistant/web/assets/main.js");
    }

    @Override
    public StylePath style(RequestClient req) {
        return StylePath.build("com/solberix/plugin/assistant/web/assets/main.css");
    }
}
