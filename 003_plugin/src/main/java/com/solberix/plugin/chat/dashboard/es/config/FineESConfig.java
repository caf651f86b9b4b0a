package com.solberix.plugin.chat.dashboard.es.config;

import com.solberix.plugin.conversation.context.AutoBind;

/**
 * The dashboard search index's connection settings, as kept in ESAddressConfig.
 */
@AutoBind
public class FineESConfig implements ESConfig {

	@Override
	public ESConnectConfig getConfig() {
		return ESAddressConfig.getInstance();
	}
}
