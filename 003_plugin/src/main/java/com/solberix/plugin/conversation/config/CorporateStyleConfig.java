/*
 * Holds six text settings for a corporate look in the configuration namespace
 * CorporateStyleConfig: a name, a welcome title and a welcome message, plus a matching set of
 * three for dashboards. Every value defaults to the empty string. Getters read the holders
 * directly. Each setter wraps one holder write in a WorkerAdaptor handed to Configurations.update,
 * so changing two values takes two separate update calls. The shared instance comes from
 * ConfigContext on the first getInstance call and is then kept in INSTANCE.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

/**
 * 企业化配置
 */
public class CorporateStyleConfig extends DefaultConfiguration {

    /**
     * The identifier strings are the stored keys and differ from the field names; for example,
     * this field is saved as corporateStyleName, and the dashboard fields carry a dashboard prefix
     * on the same keys.
     */
    @Identifier("corporateStyleName")
    private final Conf<String> name = Holders.simple("");
    @Identifier("corporateStyleWelcomeTitle")
    private final Conf<String> welcomeTitle = Holders.simple("");
    @Identifier("corporateStyleWelcomeMessage")
    private final Conf<String> welcomeMessage = Holders.simple("");
    /**
     * The three dashboard fields mirror the first three one for one, and their getters and setters
     * follow the same pairing.
     */
    @Identifier("dashboardCorporateStyleName")
    private final Conf<String> dashboardName = Holders.simple("");
    @Identifier("dashboardCorporateStyleWelcomeTitle")
    private final Conf<String> dashboardWelcomeTitle = Holders.simple("");
    @Identifier("dashboardCorporateStyleWelcomeMessage")
    private final Conf<String> dashboardWelcomeMessage = Holders.simple("");

    private static CorporateStyleConfig INSTANCE;

    private CorporateStyleConfig() {
    }

    public String getName() {
        return name.get();
    }

    public String getWelcomeTitle() {
        return welcomeTitle.get();
    }

    public String getWelcomeMessage() {
        return welcomeMessage.get();
    }

    public String getDashboardName() {
        return dashboardName.get();
    }

    public String getDashboardWelcomeTitle() {
        return dashboardWelcomeTitle.get();
    }

    public String getDashboardWelcomeMessage() {
        return dashboardWelcomeMessage.get();
    }

    /**
     * Every setter here passes its argument through unchanged; unlike the agent and address
     * setters, no null substitution is applied.
     */
    public void setName(final String newName) {
        Configurations.update(new WorkerAdaptor(CorporateStyleConfig.class) {
            @Override
            public void run() {
                name.set(newName);
            }
        });
    }

    public void setWelcomeTitle(final String newTitle) {
        Configurations.update(new WorkerAdaptor(CorporateStyleConfig.class) {
            @Override
            public void run() {
                welcomeTitle.set(newTitle);
            }
        });
    }

    public void setWelcomeMessage(final String newMessage) {
        Configurations.update(new WorkerAdaptor(CorporateStyleConfig.class) {
            @Override
            public void run() {
                welcomeMessage.set(newMessage);
            }
        });
    }

    public void setDashboardName(final String newName) {
        Configurations.update(new WorkerAdaptor(CorporateStyleConfig.class) {
            @Override
            public void run() {
                dashboardName.set(newName);
            }
        });
    }

    public void setDashboardWelcomeTitle(final String newTitle) {
        Configurations.update(new WorkerAdaptor(CorporateStyleConfig.class) {
            @Override
            public void run() {
                dashboardWelcomeTitle.set(newTitle);
            }
        });
    }

    public void setDashboardWelcomeMessage(final String newMessage) {
        Configurations.update(new WorkerAdaptor(CorporateStyleConfig.class) {
            @Override
            public void run() {
                dashboardWelcomeMessage.set(newMessage);
            }
        });
    }

    @Override
    public String getNameSpace() {
        return "CorporateStyleConfig";
    }

    /**
     * On the first call this asks ConfigContext for the instance; later calls return the cached
     * INSTANCE without another lookup.
     */
    public static CorporateStyleConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = ConfigContext.getConfigInstance(CorporateStyleConfig.class);
        }
        return INSTANCE;
    }
}
