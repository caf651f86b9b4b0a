/*
 * Implements the retry sleeper by blocking the calling thread for the requested number of
 * milliseconds with Thread.sleep.
 */
package com.solberix.plugin.dora.agent.service.runtime;

/**
 * Default implementation for real sleep.
 */
class DefaultBridgeRetrySleeper implements BridgeRetrySleeper {

    @Override
    public void sleep(long delayMs) throws InterruptedException {
        Thread.sleep(delayMs);
    }
}
