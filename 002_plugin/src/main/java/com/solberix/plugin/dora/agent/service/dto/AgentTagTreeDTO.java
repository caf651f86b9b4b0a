/*
 * Wraps agent tag groups in a list that is empty by default; the all-args constructor stores
 * whatever list it receives.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Agent 标签树 DTO。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentTagTreeDTO {

    private List<AgentTagGroupDTO> groups = new ArrayList<>();
}
