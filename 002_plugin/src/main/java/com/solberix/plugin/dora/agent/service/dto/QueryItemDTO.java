/*
 * Holds a query's id, type, likeType, query text and the checkpoint messages attached to it.
 */
package com.solberix.plugin.dora.agent.service.dto;

import java.util.List;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import lombok.Data;

@Data
public class QueryItemDTO {

    private String id;

    private String type;

    private String likeType;
    private String query;
    private List<AgentCoreBridgeThreadCheckPoint.Message> messages;
}
