/*
 * Matches only when the environment variable FINE_CONTAINER_ENV is exactly "true"
 * (case-sensitive), and logs the value read on every call.
 */
package com.solberix.plugin.conversation.context;

import com.fr.log.FineLoggerFactory;

public class OpsCondition implements Condition {
    @Override
    public boolean matches() {
        String fineContainerEnv = System.getenv().get("FINE_CONTAINER_ENV");
        FineLoggerFactory.getLogger().info("[OpsCondition] FINE_CONTAINER_ENV: {}", fineContainerEnv);
        return "true".equals(fineContainerEnv);
    }
}
