/*
 * Registers the analysis-plan entry beneath the "plugin-bi-intelligent-qa-config" option, giving
 * its id, translated name, path, order value and attached component.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationAnalysisPlanManagementComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config-analysis-plan";
    }

    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Config_Analysis_Plan");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        // Built from the root, the parent id and this page's id joined by "-_-"; renaming either
        // id without updating this string leaves the path stale.
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-analysis-plan";
    }

    @Override
    public int sortIndex() {
        // Nine is the highest of the sibling pages' indices, which run from 1 to 9 without
        // repeats.
        return 9;
    }

    @Override
    public Atom attach() {
        return ConversationAnalysisPlanComponent.KEY;
    }

    private static class ConversationAnalysisPlanComponent extends Component {
        public static final ConversationAnalysisPlanComponent KEY = new ConversationAnalysisPlanComponent();

        private ConversationAnalysisPlanComponent() {
        }
    }
}
