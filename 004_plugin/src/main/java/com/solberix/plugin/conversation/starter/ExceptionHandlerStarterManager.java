/*
 * Keeps one eagerly built list of plugin starters, reached through getInstance, for registering,
 * unregistering and reading.
 */
package com.solberix.plugin.conversation.starter;

import java.util.ArrayList;
import java.util.List;

public class ExceptionHandlerStarterManager implements AIPluginStarterManager {

    private final List<AIPluginStarter> starters;

    private ExceptionHandlerStarterManager() {
        this.starters = new ArrayList<>();
    }

    @Override
    public List<AIPluginStarter> getAllStarters() {
        // Returns the live list, not a copy, so changes made by the caller alter the registry.
        return this.starters;
    }

    @Override
    public void register(AIPluginStarter starter) {
        this.starters.add(starter);
    }

    @Override
    public void unregister(AIPluginStarter starter) {
        // List.remove drops only the first equal entry and does nothing if no entry matches.
        this.starters.remove(starter);
    }

    private static final ExceptionHandlerStarterManager EXCEPTION_STARTER_MANAGER = new ExceptionHandlerStarterManager();

    public static ExceptionHandlerStarterManager getInstance() {
        return EXCEPTION_STARTER_MANAGER;
    }

}
