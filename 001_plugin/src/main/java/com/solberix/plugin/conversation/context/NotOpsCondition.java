/*
 * Matches unless the environment variable FINE_CONTAINER_ENV is exactly "true"; unset or any other
 * value matches.
 */
package com.solberix.plugin.conversation.context;

public class NotOpsCondition implements Condition {
    @Override
    public boolean matches() {
        String fineContainerEnv = System.getenv().get("FINE_CONTAINER_ENV");
        return !"true".equals(fineContainerEnv);
    }
}
