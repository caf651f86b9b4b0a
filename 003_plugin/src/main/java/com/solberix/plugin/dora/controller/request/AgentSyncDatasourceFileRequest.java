/*
 * Lombok data holder pairing an agent ID with a list of datasource IDs.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

import java.util.List;

@Data
public class AgentSyncDatasourceFileRequest {
    private String agentId;
    private List<String> datasourceIds;
}
