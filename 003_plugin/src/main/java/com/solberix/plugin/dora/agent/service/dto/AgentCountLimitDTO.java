/*
 * Immutable pair of a current count and a maximum limit, both fixed at construction.
 */
package com.solberix.plugin.dora.agent.service.dto;

public class AgentCountLimitDTO {
    private final int currentCount;
    private final int maxLimit;

    public int getCurrentCount() {
        return currentCount;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public AgentCountLimitDTO(int currentCount, int maxLimit) {
        this.currentCount = currentCount;
        this.maxLimit = maxLimit;
    }
}
