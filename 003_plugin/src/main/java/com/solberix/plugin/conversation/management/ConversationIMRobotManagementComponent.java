/*
 * Declares the IM robot settings entry under the intelligent QA configuration option, giving its
 * id, localized name, parent, full path and sort index 13. The full path is built from the root,
 * the parent id and this entry's own id, joined by "-_-".
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationIMRobotManagementComponent extends AbstractSystemOptionProvider {
    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config-im-robot";
    }

    /**
     * The label is looked up from the international provider by its text key on every call.
     */
    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Config_IM_Robot");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-im-robot";
    }

    @Override
    public int sortIndex() {
        return 13;
    }

    @Override
    public Atom attach() {
        return ConversationIMRobotComponent.KEY;
    }

    private static class ConversationIMRobotComponent extends Component {
        public static final ConversationIMRobotComponent KEY = new ConversationIMRobotComponent();
    }
}
