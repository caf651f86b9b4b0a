/*
 * Holds one page of run events read from JSON, ignoring any unknown keys.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取某次 run 的消息结果
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeRunMessagesResult {
    /**
     * Starts as an empty list, so a reply that omits data gives no events instead of null.
     */
    private List<AgentCoreBridgeRunMessageEvent> data = new ArrayList<>();

    /**
     * Boxed, so it is null rather than false when the key is absent.
     */
    @JsonProperty("has_more")
    private Boolean hasMore;
}
