/*
 * Declares a registry of plugin starters that can add, remove and list them all.
 */
package com.solberix.plugin.conversation.starter;

import java.util.List;

public interface AIPluginStarterManager {

    List<AIPluginStarter> getAllStarters();

    void register(AIPluginStarter starter);

    void unregister(AIPluginStarter starter);
}
