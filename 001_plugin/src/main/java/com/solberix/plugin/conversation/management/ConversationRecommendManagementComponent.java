/*
 * Places the recommendation page under the parent option "plugin-bi-intelligent-qa-config",
 * returning its id, translated label, full path, index 5 and a component marker.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationRecommendManagementComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config-recommend";
    }

    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Config_Recommend");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        // The path has three segments joined by "-_-": the management root, the parent id from
        // parentId() and this page's id.
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-recommend";
    }

    @Override
    public int sortIndex() {
        // Index 5 falls between the alias page's 4 and the domain-question page's 6.
        return 5;
    }

    @Override
    public Atom attach() {
        return ConversationRecommendComponent.KEY;
    }

    private static class ConversationRecommendComponent extends Component {
        /**
         * There is one shared instance; the private constructor keeps attach() returning the same
         * object each time.
         */
        public static final ConversationRecommendComponent KEY = new ConversationRecommendComponent();

        private ConversationRecommendComponent() {
        }
    }
}
