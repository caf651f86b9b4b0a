package com.solberix.plugin.dora.agent.service.bridge.bean;

import lombok.Data;

/**
 * Envelope of an agent core bridge reply; the payload is under "data".
 *
 * @param <T> payload type
 */
@Data
public class AgentCoreBridgeResponse<T> {

    private T data;
}
