/*
 * Declares the report template settings entry as a child of the intelligent QA configuration
 * option, with sort index 11. Its full path is the root, the parent id and this id joined by
 * "-_-", so it must match id() and parentId().
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationReportTemplateManagementComponent extends AbstractSystemOptionProvider {
    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config-report-template";
    }

    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("FineP-Plugin-ChatBI_Config_Report_Template");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-report-template";
    }

    @Override
    public int sortIndex() {
        return 11;
    }

    @Override
    public Atom attach() {
        return ConversationReportTemplateComponent.KEY;
    }

    /**
     * A private component with no members, and only its one static KEY instance is used, as the
     * atom returned by attach().
     */
    private static class ConversationReportTemplateComponent extends Component {
        public static final ConversationReportTemplateComponent KEY = new ConversationReportTemplateComponent();
    }
}
