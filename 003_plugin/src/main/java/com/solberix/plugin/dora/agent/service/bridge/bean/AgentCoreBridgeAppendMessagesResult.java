/*
 * Holds the JSON reply to an append-messages call, mapping snake_case keys onto the thread and
 * checkpoint ids.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * 追加消息结果
 */
@Data
public class AgentCoreBridgeAppendMessagesResult {
    @JsonProperty("thread_id")
    private String threadId;

    @JsonProperty("checkpoint_id")
    private String checkpointId;

    /**
     * A boxed Boolean, so it stays null when the reply omits the key.
     */
    private Boolean appended;
}
