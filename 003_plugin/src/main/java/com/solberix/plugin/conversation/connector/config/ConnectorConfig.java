/*
 * Persists the connector host, port and a comma-separated multi-node address string as one
 * configuration under the AIConversationConfig namespace. Getters return the held value directly.
 * Each setter runs its change inside Configurations.update through a WorkerAdaptor bound to this
 * class, so every write goes through the configuration update path. Host and port start from the
 * DefaultAIAddressProvider parser defaults, and the multi-node string starts empty.
 */
package com.solberix.plugin.conversation.connector.config;

import com.solberix.plugin.copilot.DefaultAIAddressProvider;
import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class ConnectorConfig extends DefaultConfiguration {

    private static ConnectorConfig INSTANCE;

    /**
     * The instance is fetched from ConfigContext on the first call and cached, and later calls
     * return the cached object.
     */
    public static ConnectorConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = ConfigContext.getConfigInstance(ConnectorConfig.class);
        }
        return INSTANCE;
    }

    private ConnectorConfig() {

    }

    @Identifier("host")
    private final Conf<String> host = Holders.simple(DefaultAIAddressProvider.getDefaultParserHost());

    @Identifier("port")
    private final Conf<String> port = Holders.simple(DefaultAIAddressProvider.getDefaultParserPort());

    /**
     * FineOpsConnectorConfig splits this value on commas, and a non-empty result switches URL
     * building to the multi-node path.
     */
    @Identifier("connectorMultiNodeAddresses")
    private final Conf<String> connectorMultiNodeAddresses = Holders.simple("");

    public String getHost() {
        return host.get();
    }

    public void setHost(String newHost) {
        Configurations.update(new WorkerAdaptor(ConnectorConfig.class) {
            @Override
            public void run() {
                host.set(newHost);
            }
        });
    }

    public String getPort() {
        return port.get();
    }

    public void setPort(String newPort) {
        Configurations.update(new WorkerAdaptor(ConnectorConfig.class) {
            @Override
            public void run() {
                port.set(newPort);
            }
        });
    }

    public String getConnectorMultiNodeAddresses() {
        return connectorMultiNodeAddresses.get();
    }

    public void setConnectorMultiNodeAddresses(String addresses) {
        Configurations.update(new WorkerAdaptor(ConnectorConfig.class) {
            @Override
            public void run() {
                // Null is stored as an empty string, so the address parser sees no nodes instead
                // of a null.
                connectorMultiNodeAddresses.set(addresses != null ? addresses : "");
            }
        });
    }

    @Override
    public String getNameSpace() {
        return "AIConversationConfig";
    }
}
