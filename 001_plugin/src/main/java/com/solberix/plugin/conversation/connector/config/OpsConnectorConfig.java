/*
 * Contract for editing the full connector address list and reading the currently usable addresses.
 */
package com.solberix.plugin.conversation.connector.config;

import java.util.List;

public interface OpsConnectorConfig {
    void addAddress(String address);
    void removeAddress(String address);
    List<String> getAddressList();
    void shutdownScheduler();
}
