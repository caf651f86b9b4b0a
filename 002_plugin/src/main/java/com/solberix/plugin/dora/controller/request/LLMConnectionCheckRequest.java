package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.service.llm.LLMConfigSource;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmCheckStage;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Body of an LLM connection check: the config to check, where it comes from and which stage to
 * run.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LLMConnectionCheckRequest extends LLMConfigRequest {

    private LLMConfigSource configSource;
    private AgentCoreBridgeLlmCheckStage stage;
}
