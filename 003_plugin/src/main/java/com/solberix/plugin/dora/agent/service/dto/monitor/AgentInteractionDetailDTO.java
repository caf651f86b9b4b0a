/*
 * Bundles one query record, its agent display data and a flag for whether the session exists, for
 * a single interaction detail view.
 */
package com.solberix.plugin.dora.agent.service.dto.monitor;

import com.solberix.plugin.dora.agent.service.dto.AgentDisplayInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.QueryItemDTO;
import lombok.Data;

@Data
public class AgentInteractionDetailDTO {

    private QueryItemDTO queryInfo;

    private AgentDisplayInfoDTO agentInfo;

    private boolean sessionExist;


}
