/*
 * Declares access to agent artifacts, either through a session checked against the caller's
 * authority or through a share id with no user. The prepare methods return the checked session id
 * and normalized path that the content and install calls reuse.
 */
package com.solberix.plugin.dora.agent.service.artifact;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactAccessDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactContentDTO;

/**
 * Agent 产物内容服务接口。
 */
public interface AgentArtifactService {
    AgentArtifactContentDTO getArtifactContent(String sessionId, String path, UserAuthority userAuthority);

    AgentArtifactAccessDTO prepareArtifactAccess(String sessionId, String path, UserAuthority userAuthority);

    AgentArtifactContentDTO getShareArtifactContent(String shareId, String path);

    AgentArtifactAccessDTO prepareShareArtifactAccess(String shareId, String path);

    /**
     * Blank creatorId falls back to the caller's user id in FineAgentArtifactService.
     */
    JSONObject installSkill(String sessionId, String path, String creatorId, boolean overwrite, UserAuthority userAuthority);
}
