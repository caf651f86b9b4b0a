/*
 * Registers a system option with the fixed id below, a localized display name and sort index 26;
 * attach returns AIAssistantConfigComponent.KEY, so that component belongs to the option.
 */
package com.solberix.plugin.assistant;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;

public class AIAssistantManagementComponent extends AbstractSystemOptionProvider {
    @Override
    public String id() {
        return "plugin-bi-ai-assistant-config";
    }

    @Override
    public String displayName() {
        // The label is looked up by its text key from the international provider each time this is
        // called.
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-AIAssistant_Config");
    }

    @Override
    public int sortIndex() {
        return 26;
    }

    @Override
    public Atom attach() {
        return AIAssistantConfigComponent.KEY;
    }
}
