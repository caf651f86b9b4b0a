/*
 * Streams an agent artifact into an HTTP response. Access is first checked through
 * AgentArtifactService's prepare methods. The bridge connector then opens the artifact stream, and
 * its status, content type, disposition and bytes are copied into the response. Share downloads
 * pass no user id, and IO failures surface as a RuntimeException.
 */
package com.solberix.plugin.dora.agent.service.artifact;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeArtifactStream;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactAccessDTO;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * Agent 产物流式传输服务实现。
 */
@AutoBind
public class FineAgentArtifactTransferService implements AgentArtifactTransferService {

    /**
     * Fetched once per instance from ConversationContext, as is the connector below.
     */
    private final AgentArtifactService artifactService = ConversationContext.getBean(AgentArtifactService.class);
    private final AgentCoreBridgeConnector bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);

    @Override
    public void streamToResponse(String sessionId, String path, String format, Integer page,
                                 UserAuthority userAuthority, HttpServletResponse response) {
        // The access check runs before any bridge call, so a rejected session or path throws
        // before the response is touched.
        AgentArtifactAccessDTO accessDTO = artifactService.prepareArtifactAccess(sessionId, path, userAuthority);
        streamAccess(accessDTO, format, page, resolveUserId(userAuthority), response);
    }

    @Override
    public void streamShareToResponse(String shareId, String path, String format, Integer page,
                                      HttpServletResponse response) {
        AgentArtifactAccessDTO accessDTO = artifactService.prepareShareArtifactAccess(shareId, path);
        // Share access has no user, so the bridge gets a null user id.
        streamAccess(accessDTO, format, page, null, response);
    }

    private void streamAccess(AgentArtifactAccessDTO accessDTO, String format, Integer page, String userId,
                              HttpServletResponse response) {
        // try-with-resources closes the bridge stream even when writing to the response fails.
        try (AgentCoreBridgeArtifactStream artifact = bridgeConnector.streamArtifact(
                accessDTO.getSessionId(), accessDTO.getPath(), format, page, userId)) {
            // The status is copied only when positive, so zero or a negative code leaves the
            // servlet's default status.
            if (artifact.getStatusCode() > 0) {
                response.setStatus(artifact.getStatusCode());
            }
            String contentType = artifact.getContentType();
            // A null or blank upstream type falls back to application/octet-stream.
            response.setContentType(contentType == null || contentType.trim().isEmpty()
                    ? "application/octet-stream"
                    : contentType);
            String contentDisposition = artifact.getContentDisposition();
            // A 2xx response with no upstream disposition gets a built attachment header. Any
            // non-blank upstream disposition is passed through as it is. A non-2xx response
            // without one sets no header.
            if (artifact.getStatusCode() >= 200
                    && artifact.getStatusCode() < 300
                    && (contentDisposition == null || contentDisposition.trim().isEmpty())) {
                response.setHeader("Content-Disposition", buildAttachmentDisposition(artifact.getFileName()));
            } else if (contentDisposition != null && !contentDisposition.trim().isEmpty()) {
                response.setHeader("Content-Disposition", contentDisposition);
            }
            // The body is copied in 4096-byte chunks, so the whole file is never held in memory.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = artifact.getInputStream().read(buffer)) != -1) {
                response.getOutputStream().write(buffer, 0, length);
            }
            response.getOutputStream().flush();
        } catch (IOException e) {
            // Wrapped unchecked, so callers see the failure but may already have sent partial
            // output.
            throw new RuntimeException("Stream artifact to response failed", e);
        }
    }

    private String buildAttachmentDisposition(String fileName) {
        // A null or blank name becomes "artifact".
        String normalizedFileName = fileName == null || fileName.trim().isEmpty() ? "artifact" : fileName.trim();
        try {
            // URLEncoder turns spaces into '+', which are replaced with %20. For example, "my
            // report.pdf" gives attachment;filename*=utf-8''my%20report.pdf.
            return "attachment;filename*=utf-8''" + URLEncoder.encode(normalizedFileName, StandardCharsets.UTF_8.name())
                    .replaceAll("\\+", "%20");
        } catch (Exception e) {
            // A fixed ASCII name is used if encoding throws.
            return "attachment;filename=artifact";
        }
    }

    /**
     * A null authority or a blank id maps to null, the same value share streaming sends.
     */
    private String resolveUserId(UserAuthority userAuthority) {
        if (userAuthority == null || userAuthority.getUserId() == null || userAuthority.getUserId().trim().isEmpty()) {
            return null;
        }
        return userAuthority.getUserId().trim();
    }
}
