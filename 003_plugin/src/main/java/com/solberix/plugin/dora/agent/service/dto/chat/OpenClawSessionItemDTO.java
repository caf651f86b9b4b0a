package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.Data;

/**
 * OpenClaw 会话列表项：外部会话 key 与会话名称。
 */
@Data
public class OpenClawSessionItemDTO {
    private String id;
    private String name;
}
