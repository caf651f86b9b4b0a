/*
 * Defines a web component with one shared instance, KEY, that adds no script and no stylesheet for
 * any client.
 */
package com.solberix.plugin.assistant;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class AIAssistantComponent extends Component {
    /**
     * The private constructor keeps this the only instance, and AIAssistantRegister lists the
     * component by this key.
     */
    public static final AIAssistantComponent KEY = new AIAssistantComponent();


    private AIAssistantComponent() {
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
