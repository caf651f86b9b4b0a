/*
 * Singleton component returning the same fine-data-agent script and stylesheet paths as
 * DoraComponentMain, but under its own KEY so DoraPublicLinkRegister can attach them to the
 * subject public-link page. The request argument is ignored and the private constructor keeps KEY
 * unique.
 */
package com.solberix.plugin.dora;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class DoraPublicLinkComponent extends Component {
    public static final DoraPublicLinkComponent KEY = new DoraPublicLinkComponent();

    private DoraPublicLinkComponent() {
    }

    @Override
    public ScriptPath script(RequestClient req) {
        return ScriptPath.build("com/solberix/plugin/dora/web/fine-data-agent.main.js");
    }

    @Override
    public StylePath style(RequestClient req) {
        return StylePath.build("com/solberix/plugin/dora/web/fine-data-agent.main.css");
    }
}
