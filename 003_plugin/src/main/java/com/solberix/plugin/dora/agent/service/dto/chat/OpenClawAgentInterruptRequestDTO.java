/*
 * Names what to interrupt by published agent id, external session key and query id, plus the
 * caller's request context.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenClaw 中断一次外部对话的请求。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenClawAgentInterruptRequestDTO {
    private String publishedAgentId;
    private String externalSessionKey;
    private String queryId;
    private OpenClawRequestContextDTO requestContext;
}
