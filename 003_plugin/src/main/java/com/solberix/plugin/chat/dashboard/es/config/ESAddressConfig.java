/*
 * Holds the Elasticsearch host, port, username, password and a custom-enable flag as persisted
 * platform configuration entries, each keyed by its identifier and seeded with a default. A lazily
 * created singleton is fetched from the configuration context. The getters read the currently held
 * values, and each setter wraps its write in a configuration update.
 */
package com.solberix.plugin.chat.dashboard.es.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

/**
 * elasticsearch设置ip:port的值
 */
public class ESAddressConfig extends DefaultConfiguration implements ESConfig.ESConnectConfig {
	private static volatile ESAddressConfig instance;

	/**
	 * The volatile field and the second null check inside the lock keep concurrent first callers
	 * from each requesting their own instance.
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

	/**
	 * These defaults apply until a value is saved: localhost and 9200 for the address. Username
	 * and password start empty, and FineDashboardESClient builds a client without credentials when
	 * the username is empty.
	 */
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


	/**
	 * The write runs through Configurations.update, so the change is applied inside a
	 * configuration transaction rather than by a direct set on the holder.
	 */
	public void setHostName(String hostName) {
		Configurations.update(new WorkerAdaptor(ESAddressConfig.class) {
			public void run() {
				ESAddressConfig.this.hostName.set(hostName);
			}
		});
	}

	public String getHostName() {
		return (String) hostName.get();
	}

	public void setPort(int port) {
		Configurations.update(new WorkerAdaptor(ESAddressConfig.class) {
			public void run() {
				ESAddressConfig.this.port.set(port);
			}
		});
	}

	public int getPort() {
		return (Integer) port.get();
	}

	public String getUsername() {
		return (String) username.get();
	}

	public void setUsername(String username) {
		Configurations.update(new WorkerAdaptor(ESAddressConfig.class) {
			public void run() {
				ESAddressConfig.this.username.set(username);
			}
		});
	}

	public String getPassword() {
		return (String) password.get();
	}

	public void setPassword(String password) {
		Configurations.update(new WorkerAdaptor(ESAddressConfig.class) {
			public void run() {
				ESAddressConfig.this.password.set(password);
			}
		});
	}


	/**
	 * Returns the boxed flag as stored, false by default.
	 */
	public Boolean isEnabledCustom() {
		return enableCustom.get();
	}
}
