/*
 * Request for a user memory fact, built through a Lombok builder. It uses the com.fasterxml
 * Jackson annotations, so null fields are left out when serialized.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Builder;
import lombok.Data;

@Data
@Builder(builderClassName = "AgentCoreBridgeUserMemoryFactRequestBuilder")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AgentCoreBridgeUserMemoryFactRequest {
    private String content;
    private String category;
    private Double confidence;

    /**
     * A fastjson2 JSONObject, written under the snake_case key llm_config.
     */
    @JsonProperty("llm_config")
    private JSONObject llmConfig;
}
