/*
 * Serves HTTP endpoints under /dora/datacenter/file that preview, query, update, download and
 * manage the semantic metadata of file datasets, each delegating to FileDatasetService with a
 * UserAuthority built from the servlet request. Every handler runs its work as a ResponseSupplier
 * lambda inside handleFileDatasetException, which turns any thrown exception into an error
 * Response. Because of this, request bodies are checked with requireBody inside the lambda, where
 * its FileDatasetException is caught. Download, export and template handlers stream a
 * FileDatasetDownloadDTO straight into the servlet response through writeDownload and return null
 * instead of a result. The locale for export and template comes from resolveLocale.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetException;
import com.solberix.plugin.dora.agent.service.datacenter.file.FileDatasetService;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasetDownloadDTO;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.controller.request.datacenter.file.FileDatasetRowsRequest;
import com.solberix.plugin.dora.controller.request.datacenter.file.FileDatasetUpdateSubmitRequest;
import com.solberix.plugin.dora.controller.request.datacenter.file.FileDatasetUploadPreviewInitRequest;
import com.solberix.plugin.dora.controller.request.datacenter.file.FileSemanticImportRequest;
import com.solberix.plugin.dora.controller.request.datacenter.file.FileSemanticSaveRequest;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The class carries the DATA_MANAGE_READ permission code, and the three endpoints that change data
 * (update submit, semantic save, semantic import) also carry DATA_MANAGE_EDIT; rows query and
 * upload preview init are POST endpoints without it.
 */
@RestController
@RequestMapping("/dora/datacenter/file")
@DoraPermission(DoraPermissionCode.DATA_MANAGE_READ)
public class DataCenterFileController {

    /**
     * Chunk size in bytes for the copy loop in writeDownload: a 20,000-byte file is copied in
     * three reads of 8192, 8192 and 3616 bytes.
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 8192;

    private final FileDatasetService fileDatasetService;
    private final UserLanguageConfigService userLanguageConfigService;

    /**
     * Resolves both services from ConversationContext once, when the controller is created, rather
     * than on each request.
     */
    public DataCenterFileController() {
        this(ConversationContext.getBean(FileDatasetService.class),
                ConversationContext.getBean(UserLanguageConfigService.class));
    }

    /**
     * Leaves the language service null, so every export and template call made through this
     * controller uses Locale.CHINA in resolveLocale.
     */
    DataCenterFileController(FileDatasetService fileDatasetService) {
        this(fileDatasetService, null);
    }

    /**
     * Package-private, so code in the same package can pass its own services in; neither argument
     * is checked for null.
     */
    DataCenterFileController(FileDatasetService fileDatasetService,
                             UserLanguageConfigService userLanguageConfigService) {
        this.fileDatasetService = fileDatasetService;
        this.userLanguageConfigService = userLanguageConfigService;
    }

    /**
     * nodeId is required by the mapping, while sourceId is optional and reaches the service as
     * null when absent.
     */
    @GetMapping("/preview/init")
    public Response initPreview(@RequestParam("nodeId") String nodeId,
                                @RequestParam(value = "sourceId", required = false) String sourceId,
                                HttpServletRequest request) {
        return handleFileDatasetException(() -> Response.ok(fileDatasetService.initPreview(nodeId, sourceId,
                buildUserAuthority(request))), "init file preview failed");
    }

    @PostMapping("/preview/upload/init")
    public Response initUploadPreview(@RequestBody FileDatasetUploadPreviewInitRequest request,
                                      HttpServletRequest httpRequest) {
        return handleFileDatasetException(() -> {
            // requireBody runs inside the lambda so that a missing body raises
            // DORA_FILE_REQUEST_INVALID and comes back as an error Response from
            // handleFileDatasetException.
            FileDatasetUploadPreviewInitRequest checked = requireBody(request);
            return Response.ok(fileDatasetService.initUploadPreview(checked.getNodeId(), checked.getSourceId(),
                    checked.getAttachmentId(), buildUserAuthority(httpRequest)));
        }, "init uploaded file preview failed");
    }

    @PostMapping("/rows/query")
    public Response queryRows(@RequestBody FileDatasetRowsRequest request,
                              HttpServletRequest httpRequest) {
        // The body is converted with toQuery only after the null check, since calling it on a null
        // request would throw before any error code could be set.
        return handleFileDatasetException(() -> Response.ok(fileDatasetService.queryRows(requireBody(request).toQuery(),
                buildUserAuthority(httpRequest))), "query file rows failed");
    }

    @GetMapping("/update/records")
    public Response getUpdateRecords(@RequestParam("nodeId") String nodeId,
                                     @RequestParam(value = "sourceId", required = false) String sourceId,
                                     @RequestParam(value = "pageIndex", required = false) Integer pageIndex,
                                     @RequestParam(value = "pageSize", required = false) Integer pageSize,
                                     HttpServletRequest request) {
        // pageIndex and pageSize are optional and are handed to the service unchanged, nulls
        // included.
        return handleFileDatasetException(() -> Response.ok(fileDatasetService.getUpdateRecords(nodeId, sourceId,
                pageIndex, pageSize, buildUserAuthority(request))), "get file update records failed");
    }

    @PostMapping("/update/submit")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response submitUpdate(@RequestBody FileDatasetUpdateSubmitRequest request,
                                 HttpServletRequest httpRequest) {
        return handleFileDatasetException(() -> Response.ok(fileDatasetService.submitUpdate(requireBody(request).toCommand(),
                buildUserAuthority(httpRequest))), "submit file update failed");
    }

    @GetMapping("/update/task")
    public Response getUpdateTask(@RequestParam("taskId") String taskId,
                                  HttpServletRequest request) {
        return handleFileDatasetException(() -> Response.ok(fileDatasetService.getUpdateTask(taskId,
                buildUserAuthority(request))), "get file update task failed");
    }

    @GetMapping("/download")
    public Response download(@RequestParam("nodeId") String nodeId,
                            @RequestParam(value = "sourceId", required = false) String sourceId,
                            HttpServletRequest request,
                            HttpServletResponse response) {
        return handleFileDatasetException(() -> {
            // The file content is already written to the servlet output stream, so the lambda
            // returns null rather than a Response; a FileDatasetException thrown by download is
            // still turned into an error Response.
            writeDownload(response, fileDatasetService.download(nodeId, sourceId, buildUserAuthority(request)));
            return null;
        }, "download file dataset failed");
    }

    @GetMapping("/semantic/schema")
    public Response getSemanticSchema(@RequestParam("nodeId") String nodeId,
                                      @RequestParam(value = "sourceId", required = false) String sourceId,
                                      HttpServletRequest request) {
        return handleFileDatasetException(() -> Response.ok(fileDatasetService.getSemanticSchema(nodeId, sourceId,
                buildUserAuthority(request))), "get file semantic schema failed");
    }

    @GetMapping("/semantic/list")
    public Response listSemantic(@RequestParam("nodeId") String nodeId,
                                 @RequestParam(value = "sourceId", required = false) String sourceId,
                                 @RequestParam(value = "objectType", required = false) String objectType,
                                 @RequestParam(value = "keyword", required = false) String keyword,
                                 @RequestParam(value = "pageIndex", required = false) Integer pageIndex,
                                 @RequestParam(value = "pageSize", required = false) Integer pageSize,
                                 HttpServletRequest request) {
        return handleFileDatasetException(() -> Response.ok(fileDatasetService.listSemantic(nodeId, sourceId,
                objectType, keyword, pageIndex, pageSize, buildUserAuthority(request))), "list file semantic failed");
    }

    @PostMapping("/semantic/save")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response saveSemantic(@RequestBody FileSemanticSaveRequest request,
                                 HttpServletRequest httpRequest) {
        return handleFileDatasetException(() -> Response.ok(fileDatasetService.saveSemantic(requireBody(request).toCommand(),
                buildUserAuthority(httpRequest))), "save file semantic failed");
    }

    @GetMapping("/semantic/export")
    public Response exportSemantic(@RequestParam("nodeId") String nodeId,
                                   @RequestParam(value = "sourceId", required = false) String sourceId,
                                   HttpServletRequest request,
                                   HttpServletResponse response) {
        return handleFileDatasetException(() -> {
            // The authority is built once and reused both for the export call and for locale
            // resolution.
            UserAuthority userAuthority = buildUserAuthority(request);
            writeDownload(response, fileDatasetService.exportSemantic(nodeId, sourceId, userAuthority,
                    resolveLocale(userAuthority, request)));
            return null;
        }, "export file semantic failed");
    }

    @GetMapping("/semantic/template")
    public Response semanticTemplate(HttpServletRequest request, HttpServletResponse response) {
        return handleFileDatasetException(() -> {
            // Same pattern as export: one authority serves both the template call and
            // resolveLocale.
            UserAuthority userAuthority = buildUserAuthority(request);
            writeDownload(response,
                    fileDatasetService.semanticTemplate(userAuthority, resolveLocale(userAuthority, request)));
            return null;
        }, "download file semantic template failed");
    }

    @PostMapping("/semantic/import")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response importSemantic(@RequestBody FileSemanticImportRequest request,
                                   HttpServletRequest httpRequest) {
        return handleFileDatasetException(() -> Response.ok(fileDatasetService.importSemantic(requireBody(request).toCommand(),
                buildUserAuthority(httpRequest))), "import file semantic failed");
    }

    /**
     * FileDatasetException is caught before the general Exception branch, so its own code and
     * message reach the client; for example, a missing body yields code DORA_FILE_REQUEST_INVALID.
     * Any other exception is logged with the given message and reported only as
     * DORA_INTERNAL_ERROR, so its text is not returned.
     */
    private Response handleFileDatasetException(ResponseSupplier supplier, String logMessage) {
        try {
            return supplier.get();
        } catch (FileDatasetException e) {
            FineLoggerFactory.getLogger().error("[DataCenterFileController] {}, code={}",
                    logMessage, e.getCode(), e);
            return Response.error(e.getCode(), e.getMessage());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataCenterFileController] {}", logMessage, e);
            return Response.error("DORA_INTERNAL_ERROR", "DORA_INTERNAL_ERROR");
        }
    }

    /**
     * Builds a new UserAuthority from the servlet request on every call.
     */
    private UserAuthority buildUserAuthority(HttpServletRequest request) {
        return UserAuthorityUtil.constructUser(request);
    }

    /**
     * Returns Locale.CHINA when no language service was supplied, and also when the service
     * throws, after logging the failure. Because of this, an export or template download never
     * fails only because the locale could not be resolved.
     */
    private Locale resolveLocale(UserAuthority userAuthority, HttpServletRequest request) {
        if (userLanguageConfigService == null) {
            return Locale.CHINA;
        }
        try {
            return userLanguageConfigService.resolveLocale(userAuthority, request);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataCenterFileController] resolve locale failed", e);
            return Locale.CHINA;
        }
    }

    /**
     * Generic, so it hands back the same typed object for chaining such as
     * requireBody(request).toCommand(). The exception it throws is unchecked, so calling lambdas
     * need no extra handling.
     */
    private <T> T requireBody(T request) {
        if (request == null) {
            throw new FileDatasetException("DORA_FILE_REQUEST_INVALID", "DORA_FILE_REQUEST_INVALID");
        }
        return request;
    }

    /**
     * Sets headers first and then copies the bytes, because headers cannot change once body bytes
     * have been committed to the client.
     */
    private void writeDownload(HttpServletResponse response, FileDatasetDownloadDTO downloadDTO) throws Exception {
        // A null file name falls back to download.xlsx.
        String fileName = downloadDTO.getFileName() == null ? "download.xlsx" : downloadDTO.getFileName();
        // URLEncoder uses form encoding, where a space becomes a plus sign, and the replacement
        // turns it into %20 for the percent-encoded filename* header. For example, sales 2.xlsx
        // becomes sales+2.xlsx and then sales%202.xlsx. A literal plus in the name is already
        // encoded as %2B, so the replacement does not touch it.
        String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name())
                .replaceAll("\\+", "%20");
        // The content type is taken from the DTO as given.
        response.setContentType(downloadDTO.getContentType());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + encodedFileName);
        // Content-Length is sent only for a known, non-negative size; a null or negative size
        // leaves the header unset.
        if (downloadDTO.getSize() != null && downloadDTO.getSize() >= 0L) {
            response.setHeader("Content-Length", String.valueOf(downloadDTO.getSize()));
        }
        // the servlet output stream is left open; only the source stream is closed here
        OutputStream outputStream = response.getOutputStream();
        // try-with-resources closes the source stream whether the copy finishes or throws.
        try (InputStream inputStream = downloadDTO.getStreamSupplier().openStream()) {
            byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
            int length;
            // A read may fill only part of the buffer, so each pass writes exactly length bytes,
            // and -1 marks the end of the stream.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            // Flushes once after the last chunk so buffered bytes are pushed to the client, since
            // the output stream is not closed here.
            outputStream.flush();
        }
    }

    /**
     * Like a Supplier but allowed to throw checked exceptions, which lets the lambdas call
     * writeDownload, declared to throw Exception.
     */
    private interface ResponseSupplier {
        Response get() throws Exception;
    }
}
