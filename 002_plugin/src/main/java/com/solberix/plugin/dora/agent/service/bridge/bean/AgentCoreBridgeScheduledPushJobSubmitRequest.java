/*
 * Execute request plus callback settings for submitting a scheduled push as a job, and equality
 * includes the inherited fields.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AgentCoreBridgeScheduledPushJobSubmitRequest extends AgentCoreBridgeScheduledPushExecuteRequest {
    private AgentCoreBridgeScheduledPushCallbackConfig callback;
}
