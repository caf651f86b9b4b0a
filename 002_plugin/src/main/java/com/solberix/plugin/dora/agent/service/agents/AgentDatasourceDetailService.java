package com.solberix.plugin.dora.agent.service.agents;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.AgentDatasourceSnapshot;
import com.solberix.plugin.dora.agent.service.dto.datacenter.DataCenterNodeDTO;

import java.util.List;
import java.util.Map;

/**
 * Resolves the datasource IDs bound to an agent into Data Center node details.
 */
public interface AgentDatasourceDetailService {

    /**
     * @param datasourceIds       datasource IDs bound to the agent, in display order
     * @param datasourceSnapshots snapshots saved with the agent, keyed by datasource ID
     * @param userAuthority       the current user
     * @return node details, empty when no IDs are given
     */
    List<DataCenterNodeDTO> resolveDetails(List<String> datasourceIds,
                                           Map<String, AgentDatasourceSnapshot> datasourceSnapshots,
                                           UserAuthority userAuthority);
}
