/*
 * Flattens a tag bean, together with its group id and group name, into a Lombok bean; fromBean
 * copies the four fields one to one.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.AgentTagBean;
import lombok.Data;

/**
 * A tag as shown on an agent and in the tag tree.
 */
@Data
public class AgentTagDTO {

    private String id;
    private String name;
    private String groupId;
    private String groupName;

    public static AgentTagDTO fromBean(AgentTagBean bean) {
        // Null in, null out, so a null tag inside a mapped list stays null.
        if (bean == null) {
            return null;
        }
        AgentTagDTO dto = new AgentTagDTO();
        dto.setId(bean.getId());
        dto.setName(bean.getName());
        dto.setGroupId(bean.getGroupId());
        dto.setGroupName(bean.getGroupName());
        return dto;
    }
}
