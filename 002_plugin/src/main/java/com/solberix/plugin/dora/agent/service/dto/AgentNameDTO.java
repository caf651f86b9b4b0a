package com.solberix.plugin.dora.agent.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Id and display name of an agent.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentNameDTO {

    private String id;
    private String name;
}
