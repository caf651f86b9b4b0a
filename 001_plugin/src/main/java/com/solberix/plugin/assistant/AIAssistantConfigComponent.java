/*
 * Defines the web component that the assistant's configuration option attaches; its one instance,
 * KEY, adds no script and no stylesheet for any client.
 */
package com.solberix.plugin.assistant;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class AIAssistantConfigComponent extends Component {
    public static final AIAssistantConfigComponent KEY = new AIAssistantConfigComponent();


    /**
     * Private, so KEY stays the only instance.
     */
    private AIAssistantConfigComponent() {
    }

    @Override
    public ScriptPath script(RequestClient reqClient) {
        return ScriptPath.EMPTY;
    }

    @Override
    public StylePath style(RequestClient reqClient) {
        return StylePath.EMPTY;
    }

}
