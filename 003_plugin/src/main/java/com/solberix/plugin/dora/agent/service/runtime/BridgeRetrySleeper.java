package com.solberix.plugin.dora.agent.service.runtime;

/**
 * Internal sleeper abstraction.
 */
interface BridgeRetrySleeper {

    /**
     * Sleep by specified delay (milliseconds).
     *
     * @param delayMs delay in milliseconds
     * @throws InterruptedException when interrupted
     */
    void sleep(long delayMs) throws InterruptedException;
}
