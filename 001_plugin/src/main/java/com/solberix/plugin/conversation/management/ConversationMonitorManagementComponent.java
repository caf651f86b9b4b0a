/*
 * Makes the monitor page a child of the "plugin-bi-intelligent-qa-config" option, returning its
 * fixed id, translated label, full path, index and component key.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationMonitorManagementComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config-monitor";
    }

    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Config_Monitor");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        // The path repeats parentId() and id() after the root, separated by "-_-", so changing
        // either id requires editing this literal.
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-monitor";
    }

    @Override
    public int sortIndex() {
        // Index 1 is the lowest among the sibling pages, whose values run from 1 to 9.
        return 1;
    }

    @Override
    public Atom attach() {
        return ConversationMonitorComponent.KEY;
    }

    private static class ConversationMonitorComponent extends Component {
        public static final ConversationMonitorComponent KEY = new ConversationMonitorComponent();

        private ConversationMonitorComponent() {
        }
    }
}
