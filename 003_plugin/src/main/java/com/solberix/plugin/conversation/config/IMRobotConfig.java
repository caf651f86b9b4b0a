/*
 * Keeps one string of robot configuration, empty by default, under the identifier imRobotConfig.
 * The instance is fetched from ConfigContext once and cached, and the setter writes inside
 * Configurations.update.
 */
package com.solberix.plugin.conversation.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class IMRobotConfig extends DefaultConfiguration {

	@Identifier("imRobotConfig")
	private final Conf<String> imRobotConfig = Holders.simple("");

	private static IMRobotConfig instance;

	public static IMRobotConfig getInstance() {
		if (instance == null) {
			instance = ConfigContext.getConfigInstance(IMRobotConfig.class);
		}
		return instance;
	}

	public String getIMRobotConfig() {
		return imRobotConfig.get();
	}

	public void setIMRobotConfig(String robotConfigs) {
		Configurations.update(new WorkerAdaptor(IMRobotConfig.class) {
			@Override
			public void run() {
				// The string is stored exactly as passed, with no null replacement and no parsing;
				// its format is up to the callers.
				imRobotConfig.set(robotConfigs);
			}
		});
	}
}
