/*
 * Registers front-end resources with the decision platform. It attaches to the main page component
 * and lists three client components whose scripts and styles are served with that page.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.assistant.AIAssistantConfigComponent;
import com.fr.decision.fun.impl.AbstractWebResourceProvider;
import com.fr.decision.web.MainComponent;
import com.fr.intelli.record.Focus;
import com.fr.intelli.record.Original;
import com.fr.web.struct.Atom;

public class ConversationBIRegister extends AbstractWebResourceProvider {

    public ConversationBIRegister() {
    }

    public Atom attach() {
        return MainComponent.KEY;
    }

    @Focus(id = "com.fanruan.copilot.plugin.CopilotComponentRegister",
            text = "小助手",
            source = Original.PLUGIN)
    public Atom[] clients() {

        // To add a front-end bundle to the main page, add its component KEY to this array.
        return new Atom[]{ConversationComponentFui.KEY, ConversationComponentMain.KEY, AIAssistantConfigComponent.KEY};

    }
}
