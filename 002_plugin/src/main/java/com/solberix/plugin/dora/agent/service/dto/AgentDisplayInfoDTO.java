/*
 * Copies the display fields of an agent bean into a flat Lombok bean for the UI. It renames on the
 * way: avatar becomes imageSrc, welcome message becomes welcomeWords and agent type becomes type.
 * Each tag is converted with AgentTagDTO.fromBean.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.AgentSessionExperienceConfig;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * What the UI shows of an agent: name, look, welcome words, tags and usage.
 */
@Data
public class AgentDisplayInfoDTO {

    private String id;
    private String name;
    private AgentType type;
    private String imageSrc;
    private String welcomeWords;
    private AgentSessionExperienceConfig sessionExperienceConfig;
    private boolean favorite;
    private List<AgentTagDTO> tags;
    private Long usageCount;

    /**
     * Favorite starts false and usage count unset; callers fill them in.
     */
    public static AgentDisplayInfoDTO fromBean(AgentBean bean) {
        // A null bean gives null rather than an empty DTO, so callers must check the result.
        if (bean == null) {
            return null;
        }
        AgentDisplayInfoDTO dto = new AgentDisplayInfoDTO();
        dto.setId(bean.getId());
        dto.setName(bean.getName());
        dto.setType(bean.getAgentType());
        dto.setImageSrc(bean.getAvatar());
        dto.setWelcomeWords(bean.getWelcomeMessage());
        dto.setSessionExperienceConfig(bean.getSessionExperienceConfig());
        // A null tag list becomes an empty list instead of null. Otherwise each tag is mapped in
        // order, and a null entry stays null, because AgentTagDTO.fromBean returns null for it.
        dto.setTags(bean.getTagDetails() == null ? new ArrayList<>() : bean.getTagDetails().stream()
                .map(AgentTagDTO::fromBean)
                .collect(Collectors.toList()));
        return dto;
    }
}
