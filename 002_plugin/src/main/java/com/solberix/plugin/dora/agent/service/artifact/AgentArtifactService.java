package com.solberix.plugin.dora.agent.service.artifact;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactAccessDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactContentDTO;
import com.solberix.plugin.dora.agent.service.share.ShareVisitor;

/**
 * Artifacts are reached in two ways: through a session with a UserAuthority, or through a share
 * id with a ShareVisitor.
 */
public interface AgentArtifactService {

    AgentArtifactContentDTO getArtifactContent(String sessionId, String artifactPath, UserAuthority authority);

    AgentArtifactContentDTO getArtifactContent(AgentArtifactAccessDTO access, String userId);

    AgentArtifactContentDTO saveArtifactContent(String sessionId,
                                                String artifactPath,
                                                String content,
                                                String contentType,
                                                UserAuthority authority);

    /**
     * The returned access object is the type that the second getArtifactContent overload accepts.
     */
    AgentArtifactAccessDTO prepareArtifactAccess(String sessionId, String artifactPath, UserAuthority authority);

    AgentArtifactAccessDTO prepareArtifactAccess(String sessionId, String artifactPath);

    AgentArtifactContentDTO getShareArtifactContent(String shareId, String artifactPath, ShareVisitor shareVisitor);

    AgentArtifactAccessDTO prepareShareArtifactAccess(String shareId, String artifactPath, ShareVisitor shareVisitor);

    /**
     * The result is returned as a raw JSONObject. overwrite decides what happens when the skill is
     * already installed.
     */
    JSONObject installSkill(String sessionId,
                            String path,
                            String creatorId,
                            boolean overwrite,
                            UserAuthority authority);
}
