/*
 * Persists connection settings for an Elasticsearch server: host (default "localhost"), port
 * (default 9200), username, password and a custom-address flag (default false). Getters read the
 * stored values. Each setter writes one field in its own Configurations.update call with a worker
 * bound to this class. The flag can only be read here, since this class has no setter for it.
 */
package com.solberix.plugin.chat.dashboard.es.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class ESAddressConfig extends DefaultConfiguration {


    private static volatile ESAddressConfig instance;

    /**
     * Uses double-checked locking on the volatile field. The lock is taken only while the instance
     * is still null, and the inner check keeps two threads that both saw null from each fetching
     * it.
     */
    public static ESAddressConfig getInstance() {
            if (instance == null) {
                synchronized (ESAddressConfig.class) {
                    if (instance == null) {
                        instance = ConfigContext.getConfigInstance(ESAddressConfig.class);
                    }
                }
            }
        return instance;
    }

    @Identifier("ESHostName")
    private final Conf<String> hostName = Holders.simple("localhost");

    @Identifier("ESPort")
    private final Conf<Integer> port = Holders.simple(9200);

    @Identifier("ESUsername")
    private final Conf<String> username = Holders.simple("");

    @Identifier("ESPassword")
    private final Conf<String> password = Holders.simple("");

    @Identifier("ESEnableCustom")
    private final Conf<Boolean> enableCustom = Holders.simple(false);

    public void setHostName(String hostName) {
        Configurations.update(new WorkerAdaptor(ESAddressConfig.class) {
            @Override
            public void run() {
                ESAddressConfig.this.hostName.set(hostName);
            }
        });
    }

    public String getHostName() {
        return hostName.get();
    }

    /**
     * The int is boxed into the Integer entry, and no range check is applied before storing.
     */
    public void setPort(int port) {
        Configurations.update(new WorkerAdaptor(ESAddressConfig.class) {
            @Override
            public void run() {
                ESAddressConfig.this.port.set(port);
            }
        });
    }

    /**
     * Unboxes the stored Integer, so the default of 9200 is returned when nothing has been saved.
     */
    public int getPort(){
        return port.get();
    }

    public String getUsername() {
        return username.get();
    }

    public void setUsername(String username) {
        Configurations.update(new WorkerAdaptor(ESAddressConfig.class) {
            @Override
            public void run() {
                ESAddressConfig.this.username.set(username);
            }
        });
    }

    public String getPassword() {
        return password.get();
    }

    public void setPassword(String password) {
        Configurations.update(new WorkerAdaptor(ESAddressConfig.class) {
            @Override
            public void run() {
                ESAddressConfig.this.password.set(password);
            }
        });
    }

    /**
     * Returns the boxed Boolean as stored, and it defaults to false.
     */
    public Boolean isEnabledCustom() {
        return enableCustom.get();
    }
}
