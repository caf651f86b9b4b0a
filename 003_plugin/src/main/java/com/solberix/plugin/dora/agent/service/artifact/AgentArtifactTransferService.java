/*
 * Declares streaming of an artifact into a servlet response, either for a user-checked session or
 * for a share id.
 */
package com.solberix.plugin.dora.agent.service.artifact;

import com.solberix.common.api.cell.user.authority.UserAuthority;

import javax.servlet.http.HttpServletResponse;

/**
 * Agent 产物流式传输服务接口。
 */
public interface AgentArtifactTransferService {
    /**
     * The format and page values are handed to the bridge unchanged.
     */
    void streamToResponse(String sessionId, String path, String format, Integer page,
                          UserAuthority userAuthority, HttpServletResponse response);

    void streamShareToResponse(String shareId, String path, String format, Integer page,
                               HttpServletResponse response);
}
