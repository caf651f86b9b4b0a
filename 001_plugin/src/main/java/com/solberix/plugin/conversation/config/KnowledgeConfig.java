/*
 * Persisted settings for a knowledge service: an on/off flag, a name, a description, a URL and a
 * streaming flag, stored under the "KnowledgeConfig" namespace. Getters read the held values
 * directly. Each setter changes its holder only inside Configurations.update, so the write goes
 * through the platform's configuration update path. The single instance is fetched lazily from
 * ConfigContext.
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

    /**
     * Defaults are disabled, empty strings and no streaming until a value is stored.
     */
    @Identifier("enable")
    private final Conf<Boolean> enable = Holders.simple(false);
    @Identifier("name")
    private final Conf<String> name = Holders.simple("");
    @Identifier("description")
    private final Conf<String> description = Holders.simple("");
    @Identifier("url")
    private final Conf<String> url = Holders.simple("");

    @Identifier("stream")
    private final Conf<Boolean> stream = Holders.simple(false);

    private static KnowledgeConfig instance;

    /**
     * Fetched from ConfigContext on first call and cached in the static field for later calls.
     */
    public static KnowledgeConfig getInstance() {
        if (null == instance) {
            instance = ConfigContext.getConfigInstance(KnowledgeConfig.class);
        }
        return instance;
    }

    private KnowledgeConfig() {
    }

    public String getNameSpace() {
        return "KnowledgeConfig";
    }

    public boolean getEnable() {
        return enable.get();
    }

    public void setEnable(boolean isEnable) {
        // The new value is captured by the anonymous worker, and the holder is set only when
        // Configurations.update runs it.
        Configurations.update(new WorkerAdaptor(KnowledgeConfig.class) {
            public void run() {
                KnowledgeConfig.this.enable.set(isEnable);
            }
        });
    }

    public String getName() {
        return name.get();
    }

    public void setName(String newName) {
        Configurations.update(new WorkerAdaptor(KnowledgeConfig.class) {
            public void run() {
                KnowledgeConfig.this.name.set(newName);
            }
        });
    }

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String newDescription) {
        Configurations.update(new WorkerAdaptor(KnowledgeConfig.class) {
            public void run() {
                KnowledgeConfig.this.description.set(newDescription);
            }
        });
    }

    public String getUrl() {
        return url.get();
    }

    public void setUrl(String newUrl) {
        Configurations.update(new WorkerAdaptor(KnowledgeConfig.class) {
            public void run() {
                KnowledgeConfig.this.url.set(newUrl);
            }
        });
    }

    public boolean getStream() {
        return stream.get();
    }

    public void setStream(boolean newStream) {
        Configurations.update(new WorkerAdaptor(KnowledgeConfig.class) {
            public void run() {
                KnowledgeConfig.this.stream.set(newStream);
            }
        });
    }
}
