/*
 * Lifecycle contract with a start step and a stop step.
 */
package com.solberix.plugin.ai.base.launch;

public interface AIModuleLauncher {
    void launch();

    void shutdown();
}
