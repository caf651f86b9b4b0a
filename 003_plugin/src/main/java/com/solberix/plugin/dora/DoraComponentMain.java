/*
 * Singleton component returning fixed paths to the plugin's fine-data-agent main script and
 * stylesheet, whatever the request. DoraBIRegister attaches it to MainComponent and
 * DoraManagementComponent uses it as its option page. The private constructor keeps KEY unique.
 */
package com.solberix.plugin.dora;

import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.fr.web.struct.category.ScriptPath;
import com.fr.web.struct.category.StylePath;

public class DoraComponentMain extends Component {
    public static final DoraComponentMain KEY = new DoraComponentMain();

    private DoraComponentMain() {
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
