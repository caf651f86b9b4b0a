package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.AgentTagGroupBean;
import lombok.Data;

import java.util.List;

/**
 * A tag group with its tags.
 */
@Data
public class AgentTagGroupDTO {

    private String id;
    private String name;
    private List<AgentTagDTO> tags;

    /**
     * The tags are not filled in; the caller sets them.
     */
    public static AgentTagGroupDTO fromBean(AgentTagGroupBean bean) {
        if (bean == null) {
            return null;
        }
        AgentTagGroupDTO dto = new AgentTagGroupDTO();
        dto.setId(bean.getId());
        dto.setName(bean.getName());
        return dto;
    }
}
