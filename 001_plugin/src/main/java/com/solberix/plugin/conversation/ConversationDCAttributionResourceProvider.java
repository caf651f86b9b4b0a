/*
 * Hooks the attribution component into the data-fusion ModelComponent, so its script and style
 * load with that component and not with the main page.
 */
package com.solberix.plugin.conversation;

import com.solberix.data.fusion.impl.component.ModelComponent;
import com.fr.decision.fun.impl.AbstractWebResourceProvider;
import com.fr.web.struct.Atom;

public class ConversationDCAttributionResourceProvider extends AbstractWebResourceProvider {
    public ConversationDCAttributionResourceProvider() {
    }

    public Atom attach() {
        return ModelComponent.KEY;
    }

    public Atom[] clients() {
        return new Atom[]{ConversationDCAttributionComponent.KEY};
    }
}
