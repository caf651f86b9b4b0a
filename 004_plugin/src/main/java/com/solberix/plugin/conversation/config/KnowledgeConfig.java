/*
 * Holds a knowledge-source setting: an on/off flag that defaults to off, plus a name, description
 * and URL that default to empty strings. Each getter reads its holder directly, and each setter
 * commits one field through its own configuration update transaction, so changing several fields
 * takes several separate updates.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class KnowledgeConfig extends DefaultConfiguration {

    private static KnowledgeConfig instance;

    /**
     * Fetched from the config context on the first call and cached after that; the private
     * constructor leaves creation to that context.
     */
    public static KnowledgeConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(KnowledgeConfig.class);
        }
        return instance;
    }

    private KnowledgeConfig() {

    }

    @Override
    public String getNameSpace() {
        return "KnowledgeConfig";
    }

    @Identifier("enable")
    private final Conf<Boolean> enable = Holders.simple(Boolean.FALSE);

    public boolean getEnable() {
        // Unboxes the stored Boolean; because the holder defaults to FALSE, this reads false until
        // a value is set.
        return enable.get();
    }

    public void setEnable(final boolean isEnable) {
        // The parameter is final so the anonymous worker can capture it and apply it when the
        // update runs.
        Configurations.update(new WorkerAdaptor(KnowledgeConfig.class) {
            @Override
            public void run() {
                enable.set(isEnable);
            }
        });
    }

    @Identifier("name")
    private final Conf<String> name = Holders.simple("");

    public String getName() {
        return name.get();
    }

    public void setName(final String newName) {
        Configurations.update(new WorkerAdaptor(KnowledgeConfig.class) {
            @Override
            public void run() {
                name.set(newName);
            }
        });
    }

    @Identifier("description")
    private final Conf<String> description = Holders.simple("");

    public String getDescription() {
        return description.get();
    }

    public void setDescription(final String newDescription) {
        Configurations.update(new WorkerAdaptor(KnowledgeConfig.class) {
            @Override
            public void run() {
                description.set(newDescription);
            }
        });
    }

    @Identifier("url")
    private final Conf<String> url = Holders.simple("");

    /**
     * Returned as stored, with no validation; an unset value comes back as an empty string.
     */
    public String getUrl() {
        return url.get();
    }

    public void setUrl(final String newUrl) {
        Configurations.update(new WorkerAdaptor(KnowledgeConfig.class) {
            @Override
            public void run() {
                url.set(newUrl);
            }
        });
    }
}
