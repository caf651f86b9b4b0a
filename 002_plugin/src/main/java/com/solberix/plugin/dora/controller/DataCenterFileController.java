/*
 * Exposes file-dataset operations under /dora/datacenter/file: preview, row queries, update
 * records and tasks, download, and semantic schema, list, save, export, template and import. The
 * class-level annotation names AGENT_USE_READ, and the download, export, template and editing
 * endpoints carry DATA_MANAGE_EDIT at method level. Each handler builds a UserAuthority from the
 * request, delegates to FileDatasetService and runs inside handleFileDatasetException, which maps
 * failures to error responses. Endpoints that return files stream them into the servlet response
 * through writeDownload and return null. Semantic save, export, template and import also pass a
 * Locale from resolveLocale.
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
 * Dora 数据中心文件数据集 Controller。
 */
@RestController
@RequestMapping("/dora/datacenter/file")
@DoraPermission(DoraPermissionCode.AGENT_USE_READ)
public class DataCenterFileController {

    /**
     * Chunk size, in bytes, used by writeDownload when copying the file stream to the response (8
     * KiB).
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 8192;

    private final FileDatasetService fileDatasetService;
    /**
     * May be null when the package-private constructors are used; resolveLocale then always
     * returns Locale.CHINA.
     */
    private final UserLanguageConfigService userLanguageConfigService;

    /**
     * Constructor used by the framework: both services come from ConversationContext.
     */
    public DataCenterFileController() {
        this(
                ConversationContext.getBean(FileDatasetService.class),
                ConversationContext.getBean(UserLanguageConfigService.class)
        );
    }

    /**
     * Package-private constructor without a language service, so every locale falls back to
     * Locale.CHINA.
     */
    DataCenterFileController(FileDatasetService fileDatasetService) {
        this(fileDatasetService, null);
    }

    /**
     * Stores both services as given; only the language service is allowed to be null by the code
     * below.
     */
    DataCenterFileController(FileDatasetService fileDatasetService,
                             UserLanguageConfigService userLanguageConfigService) {
        this.fileDatasetService = fileDatasetService;
        this.userLanguageConfigService = userLanguageConfigService;
    }

    /**
     * sourceId is optional and is passed to the service as null when the parameter is absent.
     */
    @GetMapping("/preview/init")
    public Response initPreview(@RequestParam("nodeId") String nodeId,
                                @RequestParam(value = "sourceId", required = false) String sourceId,
                                HttpServletRequest request) {
        return handleFileDatasetException(
                () -> Response.ok(fileDatasetService.initPreview(nodeId, sourceId, buildUserAuthority(request))),
                "init file preview failed");
    }

    @PostMapping("/preview/upload/init")
    public Response initUploadPreview(@RequestBody FileDatasetUploadPreviewInitRequest request,
                                      HttpServletRequest httpRequest) {
        return handleFileDatasetException(() -> {
            // A null body throws FileDatasetException, which the handler turns into a
            // DORA_FILE_REQUEST_INVALID error response instead of an internal error.
            FileDatasetUploadPreviewInitRequest checked = requireBody(request);
            return Response.ok(fileDatasetService.initUploadPreview(
                    checked.getNodeId(),
                    checked.getSourceId(),
                    checked.getAttachmentId(),
                    buildUserAuthority(httpRequest)
            ));
        }, "init uploaded file preview failed");
    }

    @PostMapping("/rows/query")
    public Response queryRows(@RequestBody FileDatasetRowsRequest request, HttpServletRequest httpRequest) {
        // requireBody runs before toQuery, so a missing body yields the request-invalid code
        // rather than a NullPointerException mapped to DORA_INTERNAL_ERROR.
        return handleFileDatasetException(
                () -> Response.ok(fileDatasetService.queryRows(requireBody(request).toQuery(),
                        buildUserAuthority(httpRequest))),
                "query file rows failed");
    }

    /**
     * pageIndex and pageSize may be null; they are passed through unchanged, and the service
     * applies any paging defaults.
     */
    @GetMapping("/update/records")
    public Response getUpdateRecords(@RequestParam("nodeId") String nodeId,
                                     @RequestParam(value = "sourceId", required = false) String sourceId,
                                     @RequestParam(value = "pageIndex", required = false) Integer pageIndex,
                                     @RequestParam(value = "pageSize", required = false) Integer pageSize,
                                     HttpServletRequest request) {
        return handleFileDatasetException(
                () -> Response.ok(fileDatasetService.getUpdateRecords(
                        nodeId, sourceId, pageIndex, pageSize, buildUserAuthority(request))),
                "get file update records failed");
    }

    /**
     * This endpoint and the other DATA_MANAGE_EDIT endpoints name that permission on the method,
     * in addition to the class-level AGENT_USE_READ annotation.
     */
    @PostMapping("/update/submit")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response submitUpdate(@RequestBody FileDatasetUpdateSubmitRequest request,
                                 HttpServletRequest httpRequest) {
        return handleFileDatasetException(
                () -> Response.ok(fileDatasetService.submitUpdate(requireBody(request).toCommand(),
                        buildUserAuthority(httpRequest))),
                "submit file update failed");
    }

    @GetMapping("/update/task")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response getUpdateTask(@RequestParam("taskId") String taskId,
                                  HttpServletRequest request) {
        return handleFileDatasetException(
                () -> Response.ok(fileDatasetService.getUpdateTask(taskId, buildUserAuthority(request))),
                "get file update task failed");
    }

    /**
     * The file is written straight to the servlet response, so the success path returns null
     * rather than a Response body.
     */
    @GetMapping("/download")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response download(@RequestParam("nodeId") String nodeId,
                             @RequestParam(value = "sourceId", required = false) String sourceId,
                             HttpServletRequest request,
                             HttpServletResponse response) {
        return handleFileDatasetException(() -> {
            writeDownload(response, fileDatasetService.download(nodeId, sourceId, buildUserAuthority(request)));
            return null;
        }, "download file dataset failed");
    }

    /**
     * Reads the semantic schema for the node, and for the source when one is given.
     */
    @GetMapping("/semantic/schema")
    public Response getSemanticSchema(@RequestParam("nodeId") String nodeId,
                                      @RequestParam(value = "sourceId", required = false) String sourceId,
                                      HttpServletRequest request) {
        return handleFileDatasetException(
                () -> Response.ok(fileDatasetService.getSemanticSchema(nodeId, sourceId,
                        buildUserAuthority(request))),
                "get file semantic schema failed");
    }

    /**
     * All filter and paging parameters except nodeId are optional and are forwarded as null when
     * omitted.
     */
    @GetMapping("/semantic/list")
    public Response listSemantic(@RequestParam("nodeId") String nodeId,
                                 @RequestParam(value = "sourceId", required = false) String sourceId,
                                 @RequestParam(value = "objectType", required = false) String objectType,
                                 @RequestParam(value = "keyword", required = false) String keyword,
                                 @RequestParam(value = "pageIndex", required = false) Integer pageIndex,
                                 @RequestParam(value = "pageSize", required = false) Integer pageSize,
                                 HttpServletRequest request) {
        return handleFileDatasetException(
                () -> Response.ok(fileDatasetService.listSemantic(nodeId, sourceId, objectType, keyword,
                        pageIndex, pageSize, buildUserAuthority(request))),
                "list file semantic failed");
    }

    /**
     * The UserAuthority is built once and reused both for the service call and for resolving the
     * locale.
     */
    @PostMapping("/semantic/save")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response saveSemantic(@RequestBody FileSemanticSaveRequest request,
                                 HttpServletRequest httpRequest) {
        return handleFileDatasetException(() -> {
            UserAuthority userAuthority = buildUserAuthority(httpRequest);
            return Response.ok(fileDatasetService.saveSemantic(
                    requireBody(request).toCommand(),
                    userAuthority,
                    resolveLocale(userAuthority, httpRequest)
            ));
        }, "save file semantic failed");
    }

    /**
     * Exports semantic definitions as a file download; the locale is resolved from the same
     * UserAuthority passed to the service.
     */
    @GetMapping("/semantic/export")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response exportSemantic(@RequestParam("nodeId") String nodeId,
                                   @RequestParam(value = "sourceId", required = false) String sourceId,
                                   HttpServletRequest request,
                                   HttpServletResponse response) {
        return handleFileDatasetException(() -> {
            UserAuthority userAuthority = buildUserAuthority(request);
            writeDownload(response, fileDatasetService.exportSemantic(
                    nodeId,
                    sourceId,
                    userAuthority,
                    resolveLocale(userAuthority, request)
            ));
            return null;
        }, "export file semantic failed");
    }

    /**
     * Needs no node or source: only the user and locale decide which template file is streamed
     * back.
     */
    @GetMapping("/semantic/template")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response semanticTemplate(HttpServletRequest request,
                                     HttpServletResponse response) {
        return handleFileDatasetException(() -> {
            UserAuthority userAuthority = buildUserAuthority(request);
            writeDownload(response, fileDatasetService.semanticTemplate(
                    userAuthority,
                    resolveLocale(userAuthority, request)
            ));
            return null;
        }, "download file semantic template failed");
    }

    /**
     * A null body is rejected by requireBody before toCommand is called.
     */
    @PostMapping("/semantic/import")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response importSemantic(@RequestBody FileSemanticImportRequest request,
                                   HttpServletRequest httpRequest) {
        return handleFileDatasetException(() -> {
            UserAuthority userAuthority = buildUserAuthority(httpRequest);
            return Response.ok(fileDatasetService.importSemantic(
                    requireBody(request).toCommand(),
                    userAuthority,
                    resolveLocale(userAuthority, httpRequest)
            ));
        }, "import file semantic failed");
    }

    /**
     * Central error mapping: a FileDatasetException keeps its own code and message in the
     * response, while any other exception is logged with its stack trace and returned only as the
     * generic DORA_INTERNAL_ERROR code.
     */
    private Response handleFileDatasetException(ResponseSupplier supplier, String logMessage) {
        try {
            return supplier.get();
        } catch (FileDatasetException e) {
            // The exception is passed as the last argument after the placeholders, so the logger
            // receives the code and the stack trace together.
            FineLoggerFactory.getLogger().error("[DataCenterFileController] {}, code={}", logMessage, e.getCode(), e);
            return Response.error(e.getCode(), e.getMessage());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataCenterFileController] {}", logMessage, e);
            return Response.error("DORA_INTERNAL_ERROR", "DORA_INTERNAL_ERROR");
        }
    }

    /**
     * Builds the request's UserAuthority through UserAuthorityUtil.constructUser.
     */
    private UserAuthority buildUserAuthority(HttpServletRequest request) {
        return UserAuthorityUtil.constructUser(request);
    }

    /**
     * Falls back to Locale.CHINA when no language service is set or when resolving throws, so a
     * locale failure never fails the request itself.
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
     * Generic null check shared by all body-bound endpoints; it returns the same object, so calls
     * can be chained, as in requireBody(request).toCommand().
     */
    private <T> T requireBody(T request) {
        if (request == null) {
            throw new FileDatasetException("DORA_FILE_REQUEST_INVALID", "DORA_FILE_REQUEST_INVALID");
        }
        return request;
    }

    /**
     * Sets headers before any body bytes are written, then copies the supplier's stream to the
     * response; a null file name defaults to download.xlsx.
     */
    private void writeDownload(HttpServletResponse response, FileDatasetDownloadDTO downloadDTO) throws Exception {
        String fileName = downloadDTO.getFileName() == null ? "download.xlsx" : downloadDTO.getFileName();
        // URLEncoder produces form encoding, where a space becomes '+', and the replacement turns
        // it into %20 for the filename* header; e.g. "sales report.xlsx" becomes
        // "sales%20report.xlsx".
        String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name())
                .replaceAll("\\+", "%20");
        response.setContentType(downloadDTO.getContentType());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + encodedFileName);
        // Content-Length is sent only for a known, non-negative size; otherwise the header is
        // omitted.
        if (downloadDTO.getSize() != null && downloadDTO.getSize() >= 0) {
            response.setHeader("Content-Length", String.valueOf(downloadDTO.getSize()));
        }
        // the servlet output stream is left open; only the source stream is closed here
        OutputStream outputStream = response.getOutputStream();
        // The source stream is opened only after all headers are set, and try-with-resources
        // closes it even when a read or write throws.
        try (InputStream inputStream = downloadDTO.getStreamSupplier().openStream()) {
            byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
            int length;
            // read returns -1 at end of stream, and only the first length bytes of the buffer are
            // written, so a short final chunk is copied correctly.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        }
    }

    /**
     * Used instead of java.util.function.Supplier because get may throw checked exceptions, such
     * as the IOException from writeDownload.
     */
    private interface ResponseSupplier {
        Response get() throws Exception;
    }
}
