/*
 * Combines an agent's display info with the publish channels chosen in a request, through
 * fromDisplayInfo.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import com.solberix.plugin.dora.agent.service.dto.AgentDisplayInfoDTO;
import lombok.Data;

/**
 * OpenClaw 发布智能体的结果：已发布智能体的展示信息与本次选择的发布渠道。
 */
@Data
public class OpenClawPublishAgentResultDTO {
    private String id;
    private String name;
    private String type;
    private String imageSrc;
    private boolean publishToWorkspace;
    private boolean publishToStandaloneUrl;

    /**
     * A null display info leaves the agent fields unset; the channel flags are always set.
     */
    public static OpenClawPublishAgentResultDTO fromDisplayInfo(AgentDisplayInfoDTO displayInfo,
                                                                boolean publishToWorkspace,
                                                                boolean publishToStandaloneUrl) {
        OpenClawPublishAgentResultDTO dto = new OpenClawPublishAgentResultDTO();
        if (displayInfo != null) {
            dto.setId(displayInfo.getId());
            dto.setName(displayInfo.getName());
            // String.valueOf renders whatever type value the display info holds. The null check
            // keeps a missing type as null instead of the text "null".
            dto.setType(displayInfo.getType() == null ? null : String.valueOf(displayInfo.getType()));
            dto.setImageSrc(displayInfo.getImageSrc());
        }
        // These flags are set outside the null check. For a null display info the result therefore
        // has id, name, type and imageSrc all null, with the flags as passed.
        dto.setPublishToWorkspace(publishToWorkspace);
        dto.setPublishToStandaloneUrl(publishToStandaloneUrl);
        return dto;
    }
}
