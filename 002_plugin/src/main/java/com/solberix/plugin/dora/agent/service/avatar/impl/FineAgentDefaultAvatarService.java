/*
 * Keeps the application-wide default avatar for new agents in the DoraAgentDefaultAvatarConfig
 * singleton, as a mode plus a stored image reference in CUSTOM mode. Saving falls back to RANDOM,
 * requires a non-blank image for CUSTOM, normalises that image for storage before writing it, and
 * then returns the configuration re-read through getDefaultAvatar. For a new agent, CUSTOM mode
 * copies the stored image under a name built from the agent id; otherwise a preset image is picked
 * from the agent id.
 */
package com.solberix.plugin.dora.agent.service.avatar.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.bean.enums.AgentDefaultAvatarMode;
import com.solberix.plugin.dora.agent.config.DoraAgentDefaultAvatarConfig;
import com.solberix.plugin.dora.agent.service.avatar.AgentDefaultAvatarService;
import com.solberix.plugin.dora.agent.service.dto.AgentDefaultAvatarDTO;
import com.solberix.plugin.dora.agent.service.image.ImageReferenceHelper;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Locale;

/**
 * 应用默认 Agent 默认头像配置服务实现。
 */
@AutoBind
public class FineAgentDefaultAvatarService implements AgentDefaultAvatarService {

    private static final int RANDOM_AVATAR_COUNT = 25;
    /**
     * Formats a two-digit index; for example, 7 gives
     * /assets/images/agent-default-avatar/avatar-07.png.
     */
    private static final String RANDOM_AVATAR_PATH_PATTERN = "/assets/images/agent-default-avatar/avatar-%02d.png";

    /**
     * 获取应用默认 Agent 默认头像配置。
     */
    @Override
    public AgentDefaultAvatarDTO getDefaultAvatar() {
        DoraAgentDefaultAvatarConfig config = DoraAgentDefaultAvatarConfig.getInstance();
        AgentDefaultAvatarMode mode = config.getDefaultAvatarMode();
        // Only CUSTOM mode exposes the stored avatar; other modes report null even if one is
        // stored.
        String avatar = mode == AgentDefaultAvatarMode.CUSTOM
                ? ImageReferenceHelper.normalizeForResponse(config.getDefaultAvatar())
                : null;
        return new AgentDefaultAvatarDTO(mode, avatar);
    }

    /**
     * 保存应用默认 Agent 默认头像配置。
     */
    @Override
    public AgentDefaultAvatarDTO saveDefaultAvatar(AgentDefaultAvatarDTO dto) {
        // A null DTO and a null mode both fall back to RANDOM, and then a null avatar is written
        // along with the mode.
        AgentDefaultAvatarMode mode = dto == null ? AgentDefaultAvatarMode.RANDOM : dto.getMode();
        if (mode == null) {
            mode = AgentDefaultAvatarMode.RANDOM;
        }
        String avatar = null;
        if (mode == AgentDefaultAvatarMode.CUSTOM) {
            avatar = dto == null ? null : dto.getAvatar();
            if (StringUtils.isBlank(avatar)) {
                throw new IllegalArgumentException("default avatar cannot be empty");
            }
            avatar = ImageReferenceHelper.normalizeForStorage(avatar, "agent-default-avatar");
        }
        DoraAgentDefaultAvatarConfig.getInstance().setDefaultAvatar(mode, avatar);
        // Re-reading returns the response form of the stored reference, not the value the caller
        // sent.
        return getDefaultAvatar();
    }

    /**
     * 为新建智能体解析头像落地值；自定义模式会复制已配置的默认头像。
     */
    @Override
    public String resolveAvatarForNewAgent(String agentId) {
        DoraAgentDefaultAvatarConfig config = DoraAgentDefaultAvatarConfig.getInstance();
        // CUSTOM mode with a blank stored avatar falls back to a random preset instead of copying.
        if (config.getDefaultAvatarMode() == AgentDefaultAvatarMode.CUSTOM
                && StringUtils.isNotBlank(config.getDefaultAvatar())) {
            return ImageReferenceHelper.copyForStorage(config.getDefaultAvatar(), "agent-avatar-" + agentId);
        }
        return resolveRandomAvatarPath(agentId);
    }

    /**
     * 根据智能体 ID 稳定选择 25 个头像资源之一。
     *
     * @param agentId 智能体 ID
     * @return 静态资源路径
     */
    static String resolveRandomAvatarPath(String agentId) {
        // A null id is hashed as the empty string, whose hash is 0, giving index 1 and
        // avatar-01.png.
        String value = agentId == null ? "" : agentId;
        // floorMod keeps the remainder in 0..24 even for negative hash codes, and adding 1 gives
        // 1..25, so the same id always maps to the same file.
        int index = Math.floorMod(value.hashCode(), RANDOM_AVATAR_COUNT) + 1;
        return String.format(Locale.ROOT, RANDOM_AVATAR_PATH_PATTERN, index);
    }
}
