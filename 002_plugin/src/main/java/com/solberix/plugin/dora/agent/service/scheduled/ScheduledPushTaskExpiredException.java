/*
 * An unchecked exception with a fixed message; because it extends IllegalArgumentException, code
 * that catches that type also catches it.
 */
package com.solberix.plugin.dora.agent.service.scheduled;

public class ScheduledPushTaskExpiredException extends IllegalArgumentException {

    public ScheduledPushTaskExpiredException() {
        super("Scheduled push task execution time has expired");
    }
}
