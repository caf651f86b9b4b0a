/*
 * Streams Dora artifacts from the agent core bridge straight into an HTTP response for session,
 * snapshot-share and artifact-view-share requests. Each entry point gets a validated access DTO
 * from the artifact or artifact-share service and passes it to one shared copy routine. Only the
 * session route sends a user ID and can ask for portable HTML; the share routes send neither. The
 * 'excel_preview' format fetches the raw file and converts it through the Excel preview service.
 * Other formats pass the format and page to the bridge and relay its status, content type,
 * disposition and body.
 */
package com.solberix.plugin.dora.agent.service.artifact;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeArtifactStream;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactAccessDTO;
import com.solberix.plugin.dora.agent.service.share.DoraArtifactShareService;
import com.solberix.plugin.dora.agent.service.share.ShareVisitor;
import com.fr.log.FineLoggerFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

@AutoBind
public class FineAgentArtifactTransferService implements AgentArtifactTransferService {
    /**
     * Beans are resolved once, at construction, from ConversationContext.
     */
    private final AgentArtifactService artifactService = ConversationContext.getBean(AgentArtifactService.class);
    private final DoraArtifactShareService artifactShareService = ConversationContext.getBean(DoraArtifactShareService.class);
    private final AgentCoreBridgeConnector bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);
    private final AgentArtifactExcelPreviewService excelPreviewService = ConversationContext.getBean(AgentArtifactExcelPreviewService.class);

    @Override
    public void streamToResponse(String sessionId, String path, String format, Integer page,
                                  UserAuthority userAuthority, HttpServletResponse response) {
        // The overload that takes a user runs the session authorization check before any bridge
        // call.
        AgentArtifactAccessDTO accessDTO = artifactService.prepareArtifactAccess(sessionId, path, userAuthority);
        streamAccess(accessDTO, format, page, resolveUserId(userAuthority),
                isPortableHtmlDownload(accessDTO.getPath(), format), response);
    }

    @Override
    public void streamShareToResponse(String shareId, String path, String format, Integer page,
                                       ShareVisitor visitor,
                                       HttpServletResponse response) {
        // Access follows the share snapshot rules, and no user ID is sent to the bridge.
        AgentArtifactAccessDTO accessDTO = artifactService.prepareShareArtifactAccess(shareId, path, visitor);
        streamAccess(accessDTO, format, page, null, false, response);
    }

    @Override
    public void streamArtifactShareToResponse(String shareId, String format, Integer page,
                                               ShareVisitor visitor,
                                               HttpServletResponse response) {
        AgentArtifactAccessDTO accessDTO = artifactShareService.prepareArtifactShareAccess(shareId, visitor);
        streamAccess(accessDTO, format, page, null, false, response);
    }

    private void streamAccess(AgentArtifactAccessDTO accessDTO, String format, Integer page,
                              String userId, boolean portableHtml, HttpServletResponse response) {
        // For 'excel_preview' the bridge gets no format or page, so it returns the original file,
        // which is then converted locally.
        String bridgeFormat = "excel_preview".equals(format) ? null : format;
        Integer bridgePage = "excel_preview".equals(format) ? null : page;
        // Portable HTML requests use the overload with a trailing true flag. Try-with-resources
        // closes the bridge stream on every path, including early returns and exceptions.
        try (AgentCoreBridgeArtifactStream artifact = portableHtml
                ? bridgeConnector.streamArtifact(accessDTO.getSessionId(), accessDTO.getPath(),
                bridgeFormat, bridgePage, userId, true)
                : bridgeConnector.streamArtifact(accessDTO.getSessionId(), accessDTO.getPath(),
                bridgeFormat, bridgePage, userId)) {
            if ("excel_preview".equals(format)) {
                streamExcelPreviewResponse(artifact, response);
                return;
            }

            // A status code of zero or less leaves the servlet's default status in place.
            if (artifact.getStatusCode() > 0) {
                response.setStatus(artifact.getStatusCode());
            }
            String contentType = artifact.getContentType();
            // A missing or blank content type defaults to application/octet-stream.
            response.setContentType(contentType == null || contentType.trim().isEmpty() ? "application/octet-stream" : contentType);
            String contentDisposition = artifact.getContentDisposition();
            // A 2xx reply without a disposition gets a UTF-8 attachment header built from the file
            // name. Otherwise any upstream disposition is relayed, so a non-2xx reply without one
            // gets no Content-Disposition header.
            if (artifact.getStatusCode() >= 200 && artifact.getStatusCode() < 300
                    && (contentDisposition == null || contentDisposition.trim().isEmpty())) {
                contentDisposition = buildAttachmentDisposition(artifact.getFileName());
                response.setHeader("Content-Disposition", contentDisposition);
            } else if (contentDisposition != null && !contentDisposition.trim().isEmpty()) {
                response.setHeader("Content-Disposition", contentDisposition);
            }

            // Copies in 4 KB chunks, so the body is never held in memory all at once.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = artifact.getInputStream().read(buffer)) != -1) {
                response.getOutputStream().write(buffer, 0, length);
            }
            response.getOutputStream().flush();
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, with the original exception kept as the cause.
            throw new RuntimeException("Stream artifact to response failed", e);
        }
    }

    private void streamExcelPreviewResponse(AgentCoreBridgeArtifactStream artifact,
                                            HttpServletResponse response) throws IOException {
        // Only a 2xx upstream reply is converted to a preview; any other status is relayed with
        // the raw upstream body and content type.
        if (artifact.getStatusCode() > 0) {
            response.setStatus(artifact.getStatusCode());
        }
        if (artifact.getStatusCode() >= 200 && artifact.getStatusCode() < 300) {
            try (AgentCoreBridgeArtifactStream previewStream = excelPreviewService.buildPreviewStream(
                    artifact, artifact.getFileName())) {
                response.setContentType(previewStream.getContentType());
                copyStream(previewStream, response);
            } catch (AgentArtifactPreviewException e) {
                FineLoggerFactory.getLogger().error("Build excel preview failed, fileName={}",
                        artifact.getFileName(), e);
                AgentArtifactExcelPreviewErrorHelper.writeErrorResponse(response, artifact.getFileName(), e);
            }
            return;
        }

        String contentType = artifact.getContentType();
        response.setContentType(contentType == null || contentType.trim().isEmpty()
                ? "application/octet-stream"
                : contentType);
        copyStream(artifact, response);
    }

    private void copyStream(AgentCoreBridgeArtifactStream artifact,
                            HttpServletResponse response) throws IOException {
        byte[] buffer = new byte[4096];
        int length;
        while ((length = artifact.getInputStream().read(buffer)) != -1) {
            response.getOutputStream().write(buffer, 0, length);
        }
        response.getOutputStream().flush();
    }

    /**
     * Builds an RFC 5987 filename* value. URLEncoder encodes spaces as '+', so they are rewritten
     * to '%20': 'my report.csv' becomes "attachment;filename*=utf-8''my%20report.csv". A blank
     * name becomes 'artifact'.
     */
    private String buildAttachmentDisposition(String fileName) {
        String normalizedFileName = fileName == null || fileName.trim().isEmpty()
                ? "artifact"
                : fileName.trim();
        try {
            return "attachment;filename*=utf-8''"
                    + URLEncoder.encode(normalizedFileName, StandardCharsets.UTF_8.name()).replaceAll("\\+", "%20");
        } catch (Exception e) {
            return "attachment;filename=artifact";
        }
    }

    private String resolveUserId(UserAuthority userAuthority) {
        if (userAuthority == null || userAuthority.getUserId() == null || userAuthority.getUserId().trim().isEmpty()) {
            return null;
        }
        return userAuthority.getUserId().trim();
    }

    /**
     * True only when no format is requested and the path ends in '.html' or '.htm', ignoring case;
     * 'Report.HTM' with a null format qualifies, but the same path with any format does not.
     */
    private boolean isPortableHtmlDownload(String path, String format) {
        if (format != null && !format.trim().isEmpty()) {
            return false;
        }
        String normalizedPath = path == null ? "" : path.trim().toLowerCase(Locale.ROOT);
        return normalizedPath.endsWith(".html") || normalizedPath.endsWith(".htm");
    }
}
