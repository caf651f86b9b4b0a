/*
 * Persists two corporate style texts, a name and a welcome text, both defaulting to empty strings.
 * Reads go straight to the holders, while each setter wraps its write in a configuration update
 * transaction.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class CorporateStyleConfig extends DefaultConfiguration {

    @Identifier("corporateStyleName")
    private final Conf<String> name = Holders.simple("");

    @Identifier("corporateStyleWelcomeText")
    private final Conf<String> welcomeText = Holders.simple("");

    private CorporateStyleConfig() {

    }

    public String getName() {
        return name.get();
    }

    public String getWelcomeText() {
        return welcomeText.get();
    }

    public void setWelcomeText(final String text) {
        // The write goes through Configurations.update, with a worker bound to this class, instead
        // of setting the holder directly.
        Configurations.update(new WorkerAdaptor(CorporateStyleConfig.class) {
            @Override
            public void run() {
                welcomeText.set(text);
            }
        });
    }

    public void setName(final String newName) {
        Configurations.update(new WorkerAdaptor(CorporateStyleConfig.class) {
            @Override
            public void run() {
                name.set(newName);
            }
        });
    }

    public String getNameSpace() {
        return "CorporateStyleConfig";
    }

    private static CorporateStyleConfig INSTANCE = null;

    /**
     * The first call fetches the instance from the config context and caches it in a static field;
     * later calls return the cached one.
     */
    public static CorporateStyleConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = ConfigContext.getConfigInstance(CorporateStyleConfig.class);
        }
        return INSTANCE;
    }
}
