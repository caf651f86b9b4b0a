/*
 * Declares the share operations for a single agent artifact and splits them by caller. Creating a
 * share and changing its visibility take the owner's UserAuthority, while reading detail, content
 * or access data take a ShareVisitor. FineDoraArtifactShareService implements it.
 */
package com.solberix.plugin.dora.agent.service.share;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactAccessDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactContentDTO;
import com.solberix.plugin.dora.agent.service.dto.ArtifactShareDTO;
import com.solberix.plugin.dora.agent.service.dto.ArtifactShareDetailDTO;

public interface DoraArtifactShareService {

    /**
     * Needs agentId and sessionId as well as the path, so each share is tied to the session the
     * artifact belongs to.
     */
    ArtifactShareDTO createArtifactShare(String agentId,
                                         String sessionId,
                                         String artifactPath,
                                         String fileName,
                                         String visibility,
                                         UserAuthority userAuthority);

    ArtifactShareDTO updateArtifactShareConfig(String shareId,
                                               String visibility,
                                               UserAuthority userAuthority);

    ArtifactShareDetailDTO getArtifactShareDetail(String shareId,
                                                  ShareVisitor visitor);

    AgentArtifactContentDTO getArtifactShareContent(String shareId,
                                                    ShareVisitor visitor);

    /**
     * Returns the resolved access data rather than content. In FineDoraArtifactShareService,
     * getArtifactShareContent builds on it.
     */
    AgentArtifactAccessDTO prepareArtifactShareAccess(String shareId,
                                                      ShareVisitor visitor);
}
