/*
 * Declares one no-argument onStart hook for plugin startup work.
 */
package com.solberix.plugin.conversation.starter;

public interface AIPluginStarter {

    void onStart();

}
