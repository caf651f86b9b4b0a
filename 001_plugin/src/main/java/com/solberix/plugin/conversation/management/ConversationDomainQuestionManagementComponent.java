/*
 * Adds the domain-question page to the same parent option as its siblings. It returns a fixed id,
 * a name looked up by i18n key, a full path, index 6 and a component key.
 */
package com.solberix.plugin.conversation.management;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationDomainQuestionManagementComponent extends AbstractSystemOptionProvider {

    @Override
    public String id() {
        return "plugin-bi-intelligent-qa-config-domain-question";
    }

    @Override
    public String displayName() {
        // The label is resolved by key through the international provider rather than stored in
        // this class.
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Config_Domain_Question");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa-config";
    }

    @Override
    public String fullPath() {
        return "decision-management-root-_-plugin-bi-intelligent-qa-config-_-plugin-bi-intelligent-qa-config-domain-question";
    }

    @Override
    public int sortIndex() {
        return 6;
    }

    @Override
    public Atom attach() {
        return ConversationDomainQuestionComponent.KEY;
    }

    private static class ConversationDomainQuestionComponent extends Component {
        /**
         * The private constructor makes this constant the single instance handed out by attach().
         */
        public static final ConversationDomainQuestionComponent KEY = new ConversationDomainQuestionComponent();

        private ConversationDomainQuestionComponent() {
        }
    }
}
