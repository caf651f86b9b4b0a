package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * One recorded event of a run; message rows carry the display message as content.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeRunMessageEvent {

    private Long seq;
    private String category;
    private AgentCoreBridgeDisplayMessage content;
}
