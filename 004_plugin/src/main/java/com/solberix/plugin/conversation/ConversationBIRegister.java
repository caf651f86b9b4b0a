/*
 * Hooks the plugin's front end into the main platform page: attach names MainComponent, and
 * clients lists the four script and style bundles for that page.
 */
package com.solberix.plugin.conversation;

import com.fr.decision.fun.impl.AbstractWebResourceProvider;
import com.fr.decision.web.MainComponent;
import com.fr.intelli.record.Focus;
import com.fr.intelli.record.Original;
import com.fr.web.struct.Atom;

public class ConversationBIRegister extends AbstractWebResourceProvider {
    @Override
    public Atom attach() {
        return MainComponent.KEY;
    }

    @Override
    @Focus(id = "com.fanruan.copilot.plugin.CopilotComponentRegister", text = "小助手", source = Original.PLUGIN)
    public Atom[] clients() {
        // Each entry is the singleton KEY of its component class.
        return new Atom[]{
                ConversationComponentAntd.KEY,
                ConversationComponentFui.KEY,
                ConversationComponentVendors.KEY,
                ConversationComponentMain.KEY};
    }
}
