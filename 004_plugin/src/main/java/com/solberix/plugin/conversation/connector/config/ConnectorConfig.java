/*
 * Holds two string settings, host and port, in the platform configuration store under a fixed
 * namespace, and exposes them through one shared instance fetched when first needed. Reads return
 * the holder values directly. Each write runs the holder update inside a Configurations.update
 * worker tied to this class, not as a plain field assignment.
 */
package com.solberix.plugin.conversation.connector.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class ConnectorConfig extends DefaultConfiguration {

    private static ConnectorConfig instance;

    /**
     * Asks the configuration context for the instance on the first call and reuses it afterwards;
     * the private constructor leaves this as the only way to obtain one.
     */
    public static ConnectorConfig getInstance() {
        if (instance == null) {
            instance = (ConnectorConfig) ConfigContext.getConfigInstance(ConnectorConfig.class);
        }

        return instance;
    }

    private ConnectorConfig() {
    }

    @Identifier("host")
    private final Conf<String> host = Holders.simple("");
    @Identifier("port")
    private final Conf<String> port = Holders.simple("");

    public String getHost() {
        return this.host.get();
    }

    public void setHost(String newHost) {
        Configurations.update(new WorkerAdaptor(ConnectorConfig.class) {
            @Override
            public void run() {
                ConnectorConfig.this.host.set(newHost);
            }
        });
    }

    public String getPort() {
        return this.port.get();
    }

    public void setPort(String newPort) {
        Configurations.update(new WorkerAdaptor(ConnectorConfig.class) {
            @Override
            public void run() {
                ConnectorConfig.this.port.set(newPort);
            }
        });
    }

    /**
     * Namespace handed to the configuration framework for the host and port identifiers declared
     * above.
     */
    public String getNameSpace() {
        return "AIConversationConfig";
    }
}
