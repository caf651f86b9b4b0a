/*
 * Registers a system option beneath the plugin-bi-intelligent-qa option, with id
 * plugin-bi-intelligent-dashboard-qa and a localized display name. fullPath joins the root,
 * parentId and id with the -_- separator, so changing id or parentId means editing that string as
 * well. Its sortIndex is 2, against 1 for the sibling data option. attach hands back a fixed
 * singleton component key.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.provider.ProviderFactory;
import com.fr.decision.fun.impl.AbstractSystemOptionProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;

public class ConversationDashBoardAuthComponent extends AbstractSystemOptionProvider {
    @Override
    public String id() {
        return "plugin-bi-intelligent-dashboard-qa";
    }

    @Override
    public String displayName() {
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Query_Report");
    }

    @Override
    public String parentId() {
        return "plugin-bi-intelligent-qa";
    }

    @Override
    public String fullPath() {
        return "decision-management-root-_-plugin-bi-intelligent-qa-_-plugin-bi-intelligent-dashboard-qa";
    }

    @Override
    public int sortIndex() {
        return 2;
    }


    @Override
    public Atom attach() {
        return ConversationDashboardComponent.KEY;
    }

    /**
     * Empty Component subclass. Its single static KEY instance is the object that attach returns
     * on every call.
     */
    private static class ConversationDashboardComponent extends Component {
        public static final ConversationDashboardComponent KEY = new ConversationDashboardComponent();
    }
}
