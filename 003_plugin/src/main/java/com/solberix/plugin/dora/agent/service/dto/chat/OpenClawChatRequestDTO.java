package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenClaw 聊天请求
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenClawChatRequestDTO {

    /** 已发布 Agent 的 ID */
    private String publishedAgentId;

    /** 外部会话标识 */
    private String externalSessionKey;

    /** 请求追踪 ID */
    private String queryId;

    /** 用户消息内容 */
    private String userMessage;

    /** 请求上下文 */
    private OpenClawRequestContextDTO requestContext;
}
