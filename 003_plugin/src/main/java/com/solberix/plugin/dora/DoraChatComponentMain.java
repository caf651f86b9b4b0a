/*
 * Singleton component that DoraChatComponent attaches as its page resource; the private
 * constructor keeps KEY the only instance, and its script and style paths are each built from an
 * empty string.
 */
package com.solberix.plugin.dora;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class DoraChatComponentMain extends Component {
    public static final DoraChatComponentMain KEY = new DoraChatComponentMain();

    private DoraChatComponentMain() {
    }

    @Override
    public ScriptPath script(RequestClient req) {
        return ScriptPath.build("");
    }

    @Override
    public StylePath style(RequestClient req) {
        return StylePath.build("");
    }
}
