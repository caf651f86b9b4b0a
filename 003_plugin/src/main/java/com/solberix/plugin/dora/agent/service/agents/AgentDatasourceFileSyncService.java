package com.solberix.plugin.dora.agent.service.agents;

import java.util.List;
import java.util.Locale;

/**
 * Syncs the datasource and upload files configured on an agent.
 */
public interface AgentDatasourceFileSyncService {

    /**
     * Sync the given datasources of the agent.
     */
    void syncDatasources(String agentId, List<String> datasourceIds, Locale locale);

    /**
     * Upload-time variant, syncing the agent's upload files with those of the given datasources.
     */
    void syncAgentUploadFilesWithConfig(String agentId,
                                        List<String> datasourceIds,
                                        Locale locale);
}
