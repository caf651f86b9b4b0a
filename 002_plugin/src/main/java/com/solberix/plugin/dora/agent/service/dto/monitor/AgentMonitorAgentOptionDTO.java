package com.solberix.plugin.dora.agent.service.dto.monitor;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import lombok.Data;

/**
 * An agent offered as a filter option on the monitor pages.
 */
@Data
public class AgentMonitorAgentOptionDTO {

    private String id;
    private String name;

    public static AgentMonitorAgentOptionDTO fromBean(AgentBean bean) {
        if (bean == null) {
            return null;
        }
        AgentMonitorAgentOptionDTO dto = new AgentMonitorAgentOptionDTO();
        dto.setId(bean.getId());
        dto.setName(bean.getName());
        return dto;
    }
}
