package com.solberix.plugin.dora.agent.service.library;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.solberix.plugin.dora.agent.bean.library.ResourceLibraryFileBean;
import com.solberix.plugin.dora.agent.bean.library.ResourceLibraryPreviewBean;
import com.solberix.plugin.dora.agent.bean.library.ResourceLibrarySessionBean;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.repository.DoraLibFileShareRepo;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.repository.ResourceLibraryFileRepo;
import com.solberix.plugin.dora.agent.repository.ResourceLibraryPreviewRepo;
import com.solberix.plugin.dora.agent.repository.ResourceLibrarySessionRepo;
import com.solberix.plugin.dora.agent.service.agents.AgentAuthService;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactExcelPreviewErrorHelper;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactExcelPreviewService;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactPreviewException;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactService;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeArtifactStream;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactAccessDTO;
import com.solberix.plugin.dora.agent.service.dto.SessionItemDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryChatSessionDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryChatSessionPageDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryCreateFileDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryCreateFileResultDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileContentDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFileDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryFilePageDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryPreviewDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryReadableFileDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibrarySidebarSessionDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibrarySidebarSessionPageDTO;
import com.solberix.plugin.dora.agent.service.dto.library.ResourceLibraryWorkingCopySaveDTO;
import com.solberix.plugin.dora.agent.service.library.bridge.bean.ResourceLibraryReadableResult;
import com.solberix.plugin.dora.agent.service.library.bridge.bean.ResourceLibraryThumbnailResult;
import com.solberix.plugin.dora.agent.service.library.bridge.bean.ResourceLibraryWorkingCopyResult;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.fr.cache.Attachment;
import com.fr.cache.type.AttachmentScope;
import com.fr.concurrent.FineExecutors;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.web.AttachmentHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

@AutoBind
public class FineResourceLibraryService implements ResourceLibraryService {

    private static final String ATTACHMENT_MODULE = "dora-resource-library";
    private static final String THUMBNAIL_ATTACHMENT_MODULE = "dora-resource-library-thumbnail";
    private static final String READABLE_ATTACHMENT_MODULE = "dora-resource-library-readable";
    private static final String PREVIEW_TYPE_THUMBNAIL = "thumbnail";
    private static final String CREATE_ACTION_NONE = "none";
    private static final String RESOURCE_LIBRARY_KEY = "resourceLibrary";
    private static final String MODE_FILE_CHAT = "file_chat";
    private static final String DORA_AGENT_PLACEHOLDER_ID = "dora";
    private static final String CREATE_ACTION_SAVE_AS = "saveAs";
    private static final String CREATE_ACTION_OVERWRITE = "overwrite";
    private static final String CREATE_STATUS_CREATED = "created";
    private static final String CREATE_STATUS_EXISTS = "exists";
    private static final String CREATE_STATUS_CONFLICT = "conflict";
    private static final String CREATE_STATUS_OVERWRITTEN = "overwritten";
    private static final String PREVIEW_STATUS_PENDING = "pending";
    private static final String PREVIEW_STATUS_READY = "ready";
    private static final String PREVIEW_STATUS_FAILED = "failed";
    private static final String PREVIEW_FORMAT_PDF = "pdf";
    private static final String PREVIEW_FORMAT_EXCEL = "excel_preview";
    private static final String PREVIEW_FORMAT_SLIDES_PREVIEW = "slides_preview";
    private static final String PREVIEW_FORMAT_SLIDE_IMAGE = "slide_image";
    private static final String PREVIEW_FORMAT_SLIDE_IMAGES_ZIP = "slide_images_zip";
    private static final int THUMBNAIL_WIDTH = 600;
    private static final int THUMBNAIL_HEIGHT = 400;
    private static final int MAX_PREVIEW_ERROR_LENGTH = 1024;
    private static final ScheduledExecutorService THUMBNAIL_EXECUTOR = FineExecutors.newSingleThreadScheduledExecutor(new NamedThreadFactory("dora-library-thumbnail"));
    private static final ScheduledExecutorService READABLE_EXECUTOR = FineExecutors.newSingleThreadScheduledExecutor(new NamedThreadFactory("dora-library-readable"));

    private static final int DEFAULT_PAGE = 1;
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int DEFAULT_RECENT_LIMIT = 10;
    private static final int MAX_NAME_LENGTH = 255;
    private static final int MAX_DESCRIPTION_LENGTH = 512;

    private static final Set<String> TEXT_PREVIEW_EXTENSIONS = new HashSet<>(Arrays.asList(
            "css", "csv", "html", "htm", "js", "json", "jsx", "less",
            "log", "md", "markdown", "mdx", "py", "sql", "text", "ts",
            "tsx", "txt", "xml", "yaml", "yml"
    ));
    private static final Set<String> URL_PREVIEW_EXTENSIONS = new HashSet<>(Arrays.asList(
            "bmp", "gif", "jpeg", "jpg", "pdf", "png", "svg", "webp"
    ));
    private static final Set<String> OFFICE_PDF_PREVIEW_EXTENSIONS = new HashSet<>(Arrays.asList(
            "doc", "docx", "ppt", "pptx"
    ));
    private static final Set<String> EXCEL_PREVIEW_EXTENSIONS = new HashSet<>(Arrays.asList(
            "xls", "xlsx"
    ));
    private static final Set<String> READABLE_CONVERT_EXTENSIONS = new HashSet<>(Arrays.asList(
            "doc", "docx", "pdf", "ppt", "pptx", "xls", "xlsx"
    ));

    private final ResourceLibraryFileRepo fileRepo;

    private final ResourceLibraryPreviewRepo previewRepo;

    private final AgentArtifactService artifactService;

    private final AgentCoreBridgeConnector bridgeConnector;

    private final AgentArtifactExcelPreviewService excelPreviewService;

    private final AgentService agentService;

    private final AgentAuthService agentAuthService;

    private final ResourceLibrarySessionRepo sessionRepo;

    private final DoraSessionService doraSessionService;

    private final DoraLibFileShareRepo fileShareRepo;

    public FineResourceLibraryService() {
        this(
                ConversationContext.getBean(ResourceLibraryFileRepo.class),
                ConversationContext.getBean(ResourceLibraryPreviewRepo.class),
                ConversationContext.getBean(AgentArtifactService.class),
                ConversationContext.getBean(AgentCoreBridgeConnector.class),
                ConversationContext.getBean(AgentArtifactExcelPreviewService.class),
                ConversationContext.getBean(AgentService.class),
                ConversationContext.getBean(AgentAuthService.class),
                ConversationContext.getBean(ResourceLibrarySessionRepo.class),
                ConversationContext.getBean(DoraSessionService.class),
                ConversationContext.getBean(DoraLibFileShareRepo.class)
        );
    }

    FineResourceLibraryService(ResourceLibraryFileRepo fileRepo,
                               ResourceLibraryPreviewRepo previewRepo,
                               AgentArtifactService artifactService,
                               AgentCoreBridgeConnector bridgeConnector,
                               AgentArtifactExcelPreviewService excelPreviewService) {
        this(fileRepo, previewRepo, artifactService, bridgeConnector, excelPreviewService,
                null, null, null, null, null);
    }

    FineResourceLibraryService(ResourceLibraryFileRepo fileRepo,
                               ResourceLibraryPreviewRepo previewRepo,
                               AgentArtifactService artifactService,
                               AgentCoreBridgeConnector bridgeConnector,
                               AgentArtifactExcelPreviewService excelPreviewService,
                               AgentService agentService,
                               AgentAuthService agentAuthService,
                               ResourceLibrarySessionRepo sessionRepo,
                               DoraSessionService doraSessionService) {
        this(fileRepo, previewRepo, artifactService, bridgeConnector, excelPreviewService,
                agentService, agentAuthService, sessionRepo, doraSessionService, null);
    }

    FineResourceLibraryService(ResourceLibraryFileRepo fileRepo,
                               ResourceLibraryPreviewRepo previewRepo,
                               AgentArtifactService artifactService,
                               AgentCoreBridgeConnector bridgeConnector,
                               AgentArtifactExcelPreviewService excelPreviewService,
                               AgentService agentService,
                               AgentAuthService agentAuthService,
                               ResourceLibrarySessionRepo sessionRepo,
                               DoraSessionService doraSessionService,
                               DoraLibFileShareRepo fileShareRepo) {
        this.fileRepo = fileRepo;
        this.previewRepo = previewRepo;
        this.artifactService = artifactService;
        this.bridgeConnector = bridgeConnector;
        this.excelPreviewService = excelPreviewService;
        this.agentService = agentService;
        this.agentAuthService = agentAuthService;
        this.sessionRepo = sessionRepo;
        this.doraSessionService = doraSessionService;
        this.fileShareRepo = fileShareRepo;
    }

    @Override
    public ResourceLibraryCreateFileResultDTO createFile(ResourceLibraryCreateFileDTO command, UserAuthority userAuthority) {
        validateCreateCommand(command);
        String ownerId = requireUserId(userAuthority);
        AgentArtifactAccessDTO accessDTO = artifactService.prepareArtifactAccess(
                command.getSessionId(),
                command.getArtifactPath(),
                userAuthority
        );
        String action = normalizeCreateAction(command.getAction());
        ArtifactSnapshot snapshot = readArtifactSnapshot(accessDTO, userAuthority);
        String requestedName = StringUtils.trimToNull(command.getName());
        String fileName = sanitizeFileName(StringUtils.defaultIfBlank(
                requestedName,
                StringUtils.defaultIfBlank(snapshot.fileName, getBaseName(accessDTO.getPath()))
        ));

        ResourceLibraryFileBean existing = fileRepo.findBySource(ownerId, accessDTO.getSessionId(), accessDTO.getPath());
        if (existing != null && CREATE_ACTION_NONE.equals(action) && StringUtils.equals(existing.getName(), fileName)) {
            fillMissingDescription(existing, command);
            scheduleThumbnailGeneration(existing);
            return createExistsResult(existing, generateAvailableFileName(ownerId, existing.getName()));
        }
        if (CREATE_ACTION_OVERWRITE.equals(action)) {
            return overwriteFile(command, accessDTO, snapshot, fileName, userAuthority);
        }

        if (CREATE_ACTION_SAVE_AS.equals(action)) {
            String availableName = generateAvailableFileName(ownerId, fileName);
            return createNewFile(command, accessDTO, snapshot, availableName, ownerId);
        }

        ResourceLibraryFileBean conflict = fileRepo.findByOwnerAndName(ownerId, fileName);
        if (conflict != null) {
            return createConflictResult(conflict, generateAvailableFileName(ownerId, fileName));
        }
        return createNewFile(command, accessDTO, snapshot, fileName, ownerId);
    }

    private ResourceLibraryCreateFileResultDTO createNewFile(ResourceLibraryCreateFileDTO command,
                                                             AgentArtifactAccessDTO accessDTO,
                                                             ArtifactSnapshot snapshot,
                                                             String fileName,
                                                             String ownerId) {
        Attachment attachment = AttachmentHelper.addAttachment(ATTACHMENT_MODULE, fileName, snapshot.bytes, AttachmentScope.HOLDER);
        if (attachment == null || StringUtils.isBlank(attachment.getID())) {
            throw new IllegalStateException("Create resource library attachment failed");
        }
        boolean saved = false;
        try {
            ResourceLibraryFileBean bean = buildFileBean(command, accessDTO, snapshot, attachment.getID(), fileName, ownerId);
            fileRepo.save(bean);
            saved = true;
            scheduleReadableGeneration(bean);
            scheduleThumbnailGeneration(bean);
            return createResult(CREATE_STATUS_CREATED, bean.getId(), bean.getName());
        } catch (RuntimeException e) {
            if (!saved) {
                removeAttachmentQuietly(attachment.getID());
            }
            throw e;
        }
    }

    @Override
    public ResourceLibraryFilePageDTO queryFiles(String keyword,
                                                 String type,
                                                 Integer page,
                                                 Integer pageSize,
                                                 UserAuthority userAuthority) {
        PageResult<ResourceLibraryFileBean> pageResult = fileRepo.query(
                requireUserId(userAuthority),
                keyword,
                type,
                normalizePage(page),
                normalizePageSize(pageSize)
        );
        ResourceLibraryFilePageDTO dto = new ResourceLibraryFilePageDTO();
        dto.setItems(toDTOs(pageResult.getItems()));
        dto.setTotal(pageResult.getTotal());
        return dto;
    }

    @Override
    public List<ResourceLibraryFileDTO> listRecentFiles(Integer limit, UserAuthority userAuthority) {
        int normalizedLimit = normalizeRecentLimit(limit);
        if (normalizedLimit <= 0) {
            return Collections.emptyList();
        }
        return toDTOs(fileRepo.listRecent(requireUserId(userAuthority), normalizedLimit));
    }

    @Override
    public ResourceLibraryChatSessionPageDTO listFileChatSessions(String fileId, UserAuthority userAuthority) {
        ResourceLibraryFileBean file = requireOwnedFile(fileId, userAuthority);
        List<ResourceLibrarySessionBean> bindings = sessionRepo.listByFile(file.getOwnerId(), file.getId());
        ResourceLibraryChatSessionPageDTO page = new ResourceLibraryChatSessionPageDTO();
        List<ResourceLibraryChatSessionDTO> items = bindings.stream()
                .map(binding -> toChatSessionDTO(binding, userAuthority))
                .filter(dto -> dto != null)
                .collect(Collectors.toList());
        page.setItems(items);
        page.setTotal(items.size());
        return page;
    }

    @Override
    public ResourceLibrarySidebarSessionPageDTO listLibrarySessions(String agentId,
                                                                    UserAuthority userAuthority) {
        List<ResourceLibrarySessionBean> bindings = sessionRepo.listByOwnerAndAgent(requireUserId(userAuthority), agentId);
        ResourceLibrarySidebarSessionPageDTO page = new ResourceLibrarySidebarSessionPageDTO();
        List<ResourceLibrarySidebarSessionDTO> items = bindings.stream()
                .map(binding -> toSidebarSessionDTO(binding, userAuthority))
                .filter(dto -> dto != null)
                .collect(Collectors.toList());
        page.setItems(items);
        page.setTotal(items.size());
        return page;
    }

    @Override
    public String resolveFileChatDoraAgentId(String requestedAgentId,
                                             Map<String, Object> parameters,
                                             UserAuthority userAuthority) {
        if (!isFileChat(parameters)) {
            return requestedAgentId;
        }
        if (!DORA_AGENT_PLACEHOLDER_ID.equals(requestedAgentId)) {
            validateDoraAgentForFileChat(requestedAgentId, userAuthority);
            return requestedAgentId;
        }
        for (AgentBean agentBean : agentService.getPublishedAgentsByType(AgentType.DORA)) {
            if (agentBean == null || agentBean.resolveAgentType() != AgentType.DORA) {
                continue;
            }
            AgentBean accessibleAgent = agentAuthService.getAccessiblePublishedAgent(userAuthority, agentBean.getId());
            if (accessibleAgent != null && accessibleAgent.resolveAgentType() == AgentType.DORA) {
                return accessibleAgent.getId();
            }
        }
        throw new IllegalArgumentException("Dora agent not found");
    }

    @Override
    public Map<String, Object> buildFileChatRuntimeParameters(String agentId,
                                                              String sessionId,
                                                              Map<String, Object> parameters,
                                                              UserAuthority userAuthority) {
        Map<String, Object> source = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
        if (!isFileChat(source)) {
            return source;
        }
        Map<String, Object> raw = asMap(source.get(RESOURCE_LIBRARY_KEY));
        validateDoraAgentForFileChat(agentId, userAuthority);
        ResourceLibraryFileBean file = requireOwnedLibraryFile(String.valueOf(raw.get("fileId")), userAuthority);
        LibraryFileChatSource fileSource = resolveFileChatSource(file);
        ResourceLibrarySessionBean fileSession = bindFileChatSession(file, agentId, sessionId, userAuthority.getUserId());
        syncFileChatWorkingCopy(file, fileSession, fileSource);
        fileSession.setLastActiveAt(System.currentTimeMillis());
        sessionRepo.save(fileSession);
        source.put(RESOURCE_LIBRARY_KEY, buildTrustedFileChatParameters(file, fileSession, fileSource));
        return source;
    }

    @Override
    public ResourceLibraryFileDTO getFile(String fileId, UserAuthority userAuthority) {
        ResourceLibraryFileBean bean = requireOwnedFile(fileId, userAuthority);
        touchLastAccessedAt(bean);
        return toDTO(bean);
    }

    @Override
    public ResourceLibraryFileDTO getPersistedFile(String fileId) {
        ResourceLibraryFileBean bean = requirePersistedFile(fileId);
        return toDTO(bean);
    }

    @Override
    public boolean renameFile(String fileId, String name, UserAuthority userAuthority) {
        ResourceLibraryFileBean bean = requireOwnedFile(fileId, userAuthority);
        String normalizedName = sanitizeFileName(name);
        ensureNameNotExists(bean.getOwnerId(), normalizedName, bean.getId());
        bean.setName(normalizedName);
        bean.setExtension(extractExtension(normalizedName));
        bean.setFileType(resolveFileType(bean.getExtension()));
        bean.setUpdatedAt(System.currentTimeMillis());
        fileRepo.save(bean);
        scheduleThumbnailGeneration(bean);
        return true;
    }

    @Override
    public void removeFile(String fileId, UserAuthority userAuthority) {
        ResourceLibraryFileBean bean = requireOwnedFile(fileId, userAuthority);
        List<ResourceLibraryPreviewBean> previews = previewRepo.listByFileId(bean.getId());
        List<ResourceLibrarySessionBean> bindings = sessionRepo.listByFile(bean.getOwnerId(), bean.getId());
        removeLibrarySessionsStrictly(bindings, userAuthority);
        requireFileShareRepo().removeByFileId(bean.getId());
        clearLibraryPreviewCacheQuietly(bean.getId());
        previewRepo.removeByFileId(bean.getId());
        sessionRepo.removeByFileId(bean.getId());
        fileRepo.remove(bean.getId());
        removeAttachmentQuietly(bean.getAttachmentId());
        removeAttachmentQuietly(bean.getReadableAttachmentId());
        removePreviewAttachments(previews);
    }

    @Override
    public ResourceLibraryFileContentDTO getTextPreview(String fileId, UserAuthority userAuthority) {
        ResourceLibraryFileBean bean = requireOwnedFile(fileId, userAuthority);
        return getTextPreview(bean);
    }

    @Override
    public ResourceLibraryFileContentDTO getPersistedTextPreview(String fileId) {
        return getTextPreview(requirePersistedFile(fileId));
    }

    private ResourceLibraryFileContentDTO getTextPreview(ResourceLibraryFileBean bean) {
        if (!isTextPreview(bean.getExtension())) {
            throw new IllegalArgumentException("Resource library text preview is not supported for this file type");
        }
        Attachment attachment = requireAttachment(bean);
        ResourceLibraryFileContentDTO dto = new ResourceLibraryFileContentDTO();
        dto.setContentType(resolveContentType(bean, attachment));
        dto.setContent(new String(attachment.getBytes(), StandardCharsets.UTF_8));
        return dto;
    }

    @Override
    public ResourceLibraryReadableFileDTO ensureReadableFile(String fileId, UserAuthority userAuthority) {
        ResourceLibraryFileBean bean = requireOwnedFile(fileId, userAuthority);
        if (!needsReadableGeneration(bean)) {
            return null;
        }
        if (isReadableReady(bean)) {
            return toReadableFileDTO(bean, requireReadableAttachment(bean));
        }
        Attachment sourceAttachment = requireAttachment(bean);
        ResourceLibraryReadableFileDTO dto = createReadableFile(bean, sourceAttachment);
        ResourceLibraryFileBean latest = fileRepo.findById(bean.getId());
        if (latest != null && defaultRevision(latest) == defaultRevision(bean)) {
            return dto;
        }
        throw new IllegalStateException("Resource library file revision changed during readable generation");
    }

    @Override
    public ResourceLibraryFileContentDTO getWorkingCopyTextPreview(String fileId,
                                                                   String sessionId,
                                                                   UserAuthority userAuthority) {
        ResourceLibraryFileBean bean = requireOwnedFile(fileId, userAuthority);
        ResourceLibrarySessionBean binding = requireOwnedBinding(bean, sessionId, userAuthority);
        if (!isTextPreview(bean.getExtension())) {
            throw new IllegalArgumentException("Resource library working copy text preview is not supported for this file type");
        }
        ResourceLibraryWorkingCopyResult workingCopy = bridgeConnector.getLibraryWorkingCopy(bean.getId(), sessionId);
        refreshBindingFromWorkingCopy(binding, workingCopy, true);
        ResourceLibraryFileContentDTO dto = new ResourceLibraryFileContentDTO();
        dto.setContentType(StringUtils.defaultIfBlank(workingCopy.getContentType(), bean.getMimeType()));
        dto.setContent(new String(workingCopy.getBytes(), StandardCharsets.UTF_8));
        return dto;
    }

    @Override
    public void streamPreview(String fileId, String format, Integer page, HttpServletResponse response, UserAuthority userAuthority) {
        ResourceLibraryFileBean bean = requireOwnedFile(fileId, userAuthority);
        streamPreview(bean, format, page, response);
    }

    @Override
    public void streamPersistedPreview(String fileId, String format, Integer page, HttpServletResponse response) {
        streamPreview(requirePersistedFile(fileId), format, page, response);
    }

    private void streamPreview(ResourceLibraryFileBean bean,
                               String format,
                               Integer page,
                               HttpServletResponse response) {
        Attachment attachment = requireAttachment(bean);
        if (isExcelPreview(bean.getExtension())) {
            streamExcelPreview(bean, attachment, normalizePreviewFormat(bean.getExtension(), format), response);
            return;
        }
        if (isOfficePreview(bean.getExtension())) {
            streamOfficePreview(bean, attachment, normalizePreviewFormat(bean.getExtension(), format), page, response);
            return;
        }
        streamAttachment(bean, attachment, response, false);
    }

    @Override
    public void streamWorkingCopyPreview(String fileId,
                                         String sessionId,
                                         String format,
                                         Integer page,
                                         HttpServletResponse response,
                                         UserAuthority userAuthority) {
        ResourceLibraryFileBean bean = requireOwnedFile(fileId, userAuthority);
        ResourceLibrarySessionBean binding = requireOwnedBinding(bean, sessionId, userAuthority);
        if (isExcelPreview(bean.getExtension())) {
            ResourceLibraryWorkingCopyResult workingCopy = bridgeConnector.getLibraryWorkingCopy(bean.getId(), sessionId);
            refreshBindingFromWorkingCopy(binding, workingCopy, true);
            streamExcelPreview(bean.getId(), workingCopy.getFileName(), workingCopy.getBytes(), response);
            return;
        }
        if (isOfficePreview(bean.getExtension())) {
            String normalizedFormat = normalizePreviewFormat(bean.getExtension(), format);
            try {
                try (AgentCoreBridgeArtifactStream stream = bridgeConnector.streamLibraryWorkingCopyPreview(
                        bean.getId(),
                        sessionId,
                        normalizedFormat,
                        page
                )) {
                    if (stream.getStatusCode() < 200 || stream.getStatusCode() >= 300) {
                        throw new IllegalStateException("Convert resource library working copy preview failed");
                    }
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.setContentType(StringUtils.defaultIfBlank(stream.getContentType(),
                            resolveOfficePreviewContentType(normalizedFormat)));
                    response.setHeader(
                            "Content-Disposition",
                            StringUtils.defaultIfBlank(
                                    stream.getContentDisposition(),
                                    buildDisposition(isZipPreview(normalizedFormat),
                                            buildOfficePreviewFileName(bean.getName(), normalizedFormat, page))
                            )
                    );
                    copyStream(stream.getInputStream(), response.getOutputStream());
                    response.getOutputStream().flush();
                }
                return;
            } catch (IOException e) {
                FineLoggerFactory.getLogger().error("Stream resource library working copy preview failed, fileId={}, sessionId={}",
                        bean.getId(), sessionId, e);
                throw new IllegalStateException("Stream resource library working copy preview failed", e);
            }
        }
        ResourceLibraryWorkingCopyResult workingCopy = bridgeConnector.getLibraryWorkingCopy(bean.getId(), sessionId);
        refreshBindingFromWorkingCopy(binding, workingCopy, true);
        streamBytes(bean, workingCopy.getBytes(), workingCopy.getContentType(), response, false);
    }

    @Override
    public void saveFileChatWorkingCopy(String fileId,
                                        ResourceLibraryWorkingCopySaveDTO command,
                                        UserAuthority userAuthority) {
        if (command == null || StringUtils.isBlank(command.getSourceSessionId())) {
            throw new IllegalArgumentException("sourceSessionId cannot be empty");
        }
        ResourceLibraryFileBean target = requireOwnedFile(fileId, userAuthority);
        ResourceLibrarySessionBean binding = requireOwnedBinding(target, command.getSourceSessionId(), userAuthority);
        ResourceLibraryWorkingCopyResult workingCopy = bridgeConnector.getLibraryWorkingCopy(target.getId(), binding.getSessionId());
        refreshBindingFromWorkingCopy(binding, workingCopy, false);
        validateSameExtension(target.getExtension(), workingCopy.getFileName());

        String oldAttachmentId = target.getAttachmentId();
        String oldReadableAttachmentId = target.getReadableAttachmentId();
        Attachment attachment = AttachmentHelper.addAttachment(ATTACHMENT_MODULE,
                target.getName(),
                workingCopy.getBytes(),
                AttachmentScope.HOLDER);
        if (attachment == null || StringUtils.isBlank(attachment.getID())) {
            throw new IllegalStateException("Create resource library attachment failed");
        }
        boolean saved = false;
        try {
            int nextRevision = defaultRevision(target) + 1;
            target.setAttachmentId(attachment.getID());
            target.setMimeType(StringUtils.defaultIfBlank(workingCopy.getContentType(), target.getMimeType()));
            target.setRevision(nextRevision);
            target.setSourceAgentId(binding.getAgentId());
            target.setSourceSessionId(binding.getSessionId());
            target.setSourceArtifactPath(binding.getWorkingCopyPath());
            target.setReadableAttachmentId(null);
            target.setReadableRevision(null);
            target.setReadableStatus(resolveReadableInitialStatus(target));
            target.setReadableError(null);
            target.setReadableUpdatedAt(null);
            target.setUpdatedAt(System.currentTimeMillis());
            fileRepo.save(target);
            saved = true;

            binding.setBaseRevision(nextRevision);
            binding.setSyncedRevision(nextRevision);
            binding.setWorkingCopyChecksum(workingCopy.getChecksum());
            binding.setDirty(Boolean.FALSE);
            binding.setLastActiveAt(System.currentTimeMillis());
            sessionRepo.save(binding);
            removeAttachmentQuietly(oldAttachmentId);
            removeAttachmentQuietly(oldReadableAttachmentId);
            clearLibraryPreviewCacheQuietly(target.getId());
            promoteLibraryPreviewCacheQuietly(target, binding.getSessionId());
            scheduleReadableGeneration(target);
            scheduleThumbnailGeneration(target);
        } catch (RuntimeException e) {
            if (!saved) {
                removeAttachmentQuietly(attachment.getID());
            }
            throw e;
        }
    }

    @Override
    public void streamThumbnail(String fileId, HttpServletResponse response, UserAuthority userAuthority) {
        ResourceLibraryFileBean bean = requireOwnedFile(fileId, userAuthority);
        ResourceLibraryPreviewBean thumbnail = previewRepo.findByFileIdAndType(bean.getId(), PREVIEW_TYPE_THUMBNAIL);
        if (thumbnail == null
                || !PREVIEW_STATUS_READY.equals(thumbnail.getStatus())
                || !Integer.valueOf(defaultRevision(bean)).equals(thumbnail.getFileRevision())
                || StringUtils.isBlank(thumbnail.getAttachmentId())) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        Attachment attachment = AttachmentHelper.getAttachment(thumbnail.getAttachmentId());
        if (attachment == null || attachment.getBytes() == null || attachment.getBytes().length == 0) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        try {
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.setContentType(StringUtils.defaultIfBlank(thumbnail.getContentType(), "image/png"));
            response.setHeader("Content-Disposition", buildDisposition(false, buildThumbnailFileName(bean)));
            response.getOutputStream().write(attachment.getBytes());
            response.getOutputStream().flush();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("Stream resource library thumbnail failed, fileId={}", bean.getId(), e);
            throw new IllegalStateException("Stream resource library thumbnail failed", e);
        }
    }

    @Override
    public void streamDownload(String fileId, HttpServletResponse response, UserAuthority userAuthority) {
        ResourceLibraryFileBean bean = requireOwnedFile(fileId, userAuthority);
        streamDownload(bean, response);
    }

    @Override
    public void streamPersistedDownload(String fileId, HttpServletResponse response) {
        streamDownload(requirePersistedFile(fileId), response);
    }

    private void streamDownload(ResourceLibraryFileBean bean, HttpServletResponse response) {
        Attachment attachment = requireAttachment(bean);
        streamAttachment(bean, attachment, response, true);
    }

    private void validateCreateCommand(ResourceLibraryCreateFileDTO command) {
        if (command == null) {
            throw new IllegalArgumentException("request body cannot be empty");
        }
        if (StringUtils.isBlank(command.getSessionId())) {
            throw new IllegalArgumentException("sessionId cannot be empty");
        }
        if (StringUtils.isBlank(command.getArtifactPath())) {
            throw new IllegalArgumentException("artifactPath cannot be empty");
        }
    }

    private int normalizePage(Integer page) {
        return page == null || page <= 0 ? DEFAULT_PAGE : page;
    }

    private int normalizePageSize(Integer pageSize) {
        return pageSize == null || pageSize <= 0 ? DEFAULT_PAGE_SIZE : pageSize;
    }

    private int normalizeRecentLimit(Integer limit) {
        return limit == null ? DEFAULT_RECENT_LIMIT : limit;
    }

    private ResourceLibraryFileBean buildFileBean(ResourceLibraryCreateFileDTO command,
                                                  AgentArtifactAccessDTO accessDTO,
                                                  ArtifactSnapshot snapshot,
                                                  String attachmentId,
                                                  String fileName,
                                                  String ownerId) {
        long now = System.currentTimeMillis();
        ResourceLibraryFileBean bean = new ResourceLibraryFileBean();
        bean.setId(UUID.randomUUID().toString());
        bean.setName(fileName);
        bean.setDescription(normalizeDescription(command.getDescription()));
        bean.setExtension(extractExtension(fileName));
        bean.setFileType(resolveFileType(bean.getExtension()));
        bean.setMimeType(StringUtils.defaultIfBlank(StringUtils.trimToNull(snapshot.contentType), guessContentType(bean.getName(), bean.getExtension())));
        bean.setAttachmentId(attachmentId);
        bean.setRevision(1);
        bean.setOwnerId(ownerId);
        bean.setSourceAgentId(StringUtils.trimToNull(command.getAgentId()));
        bean.setSourceSessionId(accessDTO.getSessionId());
        bean.setSourceQueryId(StringUtils.trimToNull(command.getQueryId()));
        bean.setSourceArtifactPath(accessDTO.getPath());
        bean.setReadableStatus(resolveReadableInitialStatus(bean));
        bean.setCreatedAt(now);
        bean.setUpdatedAt(now);
        return bean;
    }

    private ArtifactSnapshot readArtifactSnapshot(AgentArtifactAccessDTO accessDTO, UserAuthority userAuthority) {
        try {
            try (AgentCoreBridgeArtifactStream stream = bridgeConnector.streamArtifact(
                    accessDTO.getSessionId(),
                    accessDTO.getPath(),
                    null,
                    null,
                    resolveUserId(userAuthority)
            )) {
                if (stream.getStatusCode() < 200 || stream.getStatusCode() >= 300) {
                    throw new IllegalStateException("FineAI artifact stream failed, status=" + stream.getStatusCode());
                }
                ArtifactSnapshot snapshot = new ArtifactSnapshot();
                snapshot.bytes = readBytes(stream.getInputStream());
                snapshot.contentType = stream.getContentType();
                snapshot.fileName = stream.getFileName();
                if (snapshot.bytes == null || snapshot.bytes.length == 0) {
                    throw new IllegalArgumentException("artifact content cannot be empty");
                }
                return snapshot;
            }
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("Read FineAI artifact failed, sessionId={}, path={}",
                    accessDTO.getSessionId(), accessDTO.getPath(), e);
            throw new IllegalStateException("Read FineAI artifact failed", e);
        }
    }

    private byte[] readBytes(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return new byte[0];
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        return outputStream.toByteArray();
    }

    private void streamAttachment(ResourceLibraryFileBean bean,
                                  Attachment attachment,
                                  HttpServletResponse response,
                                  boolean download) {
        streamBytes(bean, attachment.getBytes(), resolveContentType(bean, attachment), response, download);
    }

    private void streamBytes(ResourceLibraryFileBean bean,
                             byte[] bytes,
                             String contentType,
                             HttpServletResponse response,
                             boolean download) {
        try {
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.setContentType(StringUtils.defaultIfBlank(contentType, "application/octet-stream"));
            response.setHeader("Content-Disposition", buildDisposition(download, bean.getName()));
            response.getOutputStream().write(bytes == null ? new byte[0] : bytes);
            response.getOutputStream().flush();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("Stream resource library file failed, fileId={}", bean.getId(), e);
            throw new IllegalStateException("Stream resource library file failed", e);
        }
    }

    private void streamOfficePreview(ResourceLibraryFileBean bean,
                                     Attachment attachment,
                                     String format,
                                     Integer page,
                                     HttpServletResponse response) {
        String contentType = resolveContentType(bean, attachment);
        String previewCacheKey = resolveLibraryPreviewCacheKey(bean);
        try {
            try (AgentCoreBridgeArtifactStream cachedStream = bridgeConnector.streamLibraryPreviewCache(
                    bean.getName(),
                    format,
                    page,
                    previewCacheKey
            )) {
                if (isSuccessfulStream(cachedStream)) {
                    writeOfficePreviewStream(bean, format, page, cachedStream, response);
                    return;
                }
                if (cachedStream == null || cachedStream.getStatusCode() != HttpServletResponse.SC_NOT_FOUND) {
                    throw new IllegalStateException("Convert resource library Office preview failed");
                }
                FineLoggerFactory.getLogger().info("Resource library preview cache miss, fileId={}, format={}, page={}",
                        bean.getId(), format, page);
            }
            // cache miss: convert the source file
            try (AgentCoreBridgeArtifactStream stream = bridgeConnector.streamLibraryPreview(
                    bean.getName(),
                    contentType,
                    attachment.getBytes(),
                    format,
                    page,
                    previewCacheKey
            )) {
                if (!isSuccessfulStream(stream)) {
                    throw new IllegalStateException("Convert resource library Office preview failed");
                }
                writeOfficePreviewStream(bean, format, page, stream, response);
            }
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("Stream resource library Office preview failed, fileId={}", bean.getId(), e);
            throw new IllegalStateException("Stream resource library Office preview failed", e);
        }
    }

    private boolean isSuccessfulStream(AgentCoreBridgeArtifactStream stream) {
        return stream != null
                && stream.getStatusCode() >= 200
                && stream.getStatusCode() < 300;
    }

    private void writeOfficePreviewStream(ResourceLibraryFileBean bean,
                                          String format,
                                          Integer page,
                                          AgentCoreBridgeArtifactStream stream,
                                          HttpServletResponse response) throws IOException {
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(StringUtils.defaultIfBlank(stream.getContentType(),
                resolveOfficePreviewContentType(format)));
        response.setHeader(
                "Content-Disposition",
                StringUtils.defaultIfBlank(
                        stream.getContentDisposition(),
                        buildDisposition(isZipPreview(format),
                                buildOfficePreviewFileName(bean.getName(), format, page))
                )
        );
        copyStream(stream.getInputStream(), response.getOutputStream());
        response.getOutputStream().flush();
    }

    private void streamExcelPreview(ResourceLibraryFileBean bean,
                                    Attachment attachment,
                                    String format,
                                    HttpServletResponse response) {
        if (!PREVIEW_FORMAT_EXCEL.equals(format)) {
            throw new IllegalArgumentException("Unsupported resource library Office preview format: " + format);
        }
        streamExcelPreview(bean.getId(), bean.getName(), attachment.getBytes(), response);
    }

    private void streamExcelPreview(String fileId,
                                    String fileName,
                                    byte[] bytes,
                                    HttpServletResponse response) {
        try {
            try (AgentCoreBridgeArtifactStream previewStream = excelPreviewService
                    .buildPreviewStream(bytes, fileName)) {
                writeExcelPreviewStream(previewStream, response);
            }
        } catch (AgentArtifactPreviewException e) {
            writeExcelPreviewError(fileId, fileName, response, e);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("Stream resource library excel preview failed, fileId={}", fileId, e);
            throw new IllegalStateException("Stream resource library excel preview failed", e);
        }
    }

    private void writeExcelPreviewStream(AgentCoreBridgeArtifactStream previewStream,
                                         HttpServletResponse response) throws IOException {
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(StringUtils.defaultIfBlank(previewStream.getContentType(), "application/json;charset=UTF-8"));
        copyStream(previewStream.getInputStream(), response.getOutputStream());
        response.getOutputStream().flush();
    }

    private void writeExcelPreviewError(String fileId,
                                        String fileName,
                                        HttpServletResponse response,
                                        AgentArtifactPreviewException exception) {
        FineLoggerFactory.getLogger().error("Build resource library excel preview failed, fileId={}", fileId, exception);
        try {
            AgentArtifactExcelPreviewErrorHelper.writeErrorResponse(response, fileName, exception);
        } catch (IOException ioException) {
            FineLoggerFactory.getLogger().error("Write resource library excel preview error failed, fileId={}", fileId, ioException);
            throw new IllegalStateException("Write resource library excel preview error failed", ioException);
        }
    }

    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = inputStream.read(buffer)) >= 0) {
            outputStream.write(buffer, 0, length);
        }
    }

    private boolean isOfficePreview(String extension) {
        return OFFICE_PDF_PREVIEW_EXTENSIONS.contains(normalizeExtension(extension));
    }

    private boolean isExcelPreview(String extension) {
        return EXCEL_PREVIEW_EXTENSIONS.contains(normalizeExtension(extension));
    }

    private boolean isPptPreview(String extension) {
        String normalized = normalizeExtension(extension);
        return "ppt".equals(normalized) || "pptx".equals(normalized);
    }

    private String normalizePreviewFormat(String extension, String format) {
        String defaultFormat = isExcelPreview(extension) ? PREVIEW_FORMAT_EXCEL : PREVIEW_FORMAT_PDF;
        String normalizedFormat = StringUtils.defaultIfBlank(format, defaultFormat).trim();
        if (StringUtils.isBlank(normalizedFormat)) {
            normalizedFormat = defaultFormat;
        }
        if (isExcelPreview(extension)) {
            if (PREVIEW_FORMAT_EXCEL.equals(normalizedFormat)) {
                return PREVIEW_FORMAT_EXCEL;
            }
            throw new IllegalArgumentException("Unsupported resource library Office preview format: " + format);
        }
        if (isPptPreview(extension)) {
            return normalizedFormat;
        }
        if (PREVIEW_FORMAT_PDF.equals(normalizedFormat)) {
            return PREVIEW_FORMAT_PDF;
        }
        throw new IllegalArgumentException("Unsupported resource library Office preview format: " + format);
    }

    private String resolveOfficePreviewContentType(String format) {
        if (PREVIEW_FORMAT_SLIDES_PREVIEW.equals(format)) {
            return "application/json";
        }
        if (PREVIEW_FORMAT_SLIDE_IMAGE.equals(format)) {
            return "image/png";
        }
        if (PREVIEW_FORMAT_SLIDE_IMAGES_ZIP.equals(format)) {
            return "application/zip";
        }
        return "application/pdf";
    }

    private boolean isZipPreview(String format) {
        return PREVIEW_FORMAT_SLIDE_IMAGES_ZIP.equals(format);
    }

    private String buildOfficePreviewFileName(String fileName, String format, Integer page) {
        String normalized = StringUtils.defaultIfBlank(fileName, "resource-file");
        int dotIndex = normalized.lastIndexOf('.');
        String baseName = dotIndex > 0 ? normalized.substring(0, dotIndex) : normalized;
        if (PREVIEW_FORMAT_SLIDE_IMAGE.equals(format)) {
            return baseName + "-slide-" + (page == null || page <= 0 ? 1 : page) + ".png";
        }
        if (PREVIEW_FORMAT_SLIDE_IMAGES_ZIP.equals(format)) {
            return baseName + "-slides.zip";
        }
        if (PREVIEW_FORMAT_SLIDES_PREVIEW.equals(format)) {
            return baseName + ".json";
        }
        return baseName + ".pdf";
    }

    private String buildDisposition(boolean download, String fileName) {
        String disposition = download ? "attachment" : "inline";
        try {
            return disposition + ";filename*=utf-8''"
                    + URLEncoder.encode(StringUtils.defaultIfBlank(fileName, "resource-file"), StandardCharsets.UTF_8.name())
                    .replaceAll("\\+", "%20");
        } catch (Exception e) {
            return disposition + ";filename=resource-file";
        }
    }

    private ResourceLibraryFileBean requireOwnedFile(String fileId, UserAuthority userAuthority) {
        String ownerId = requireUserId(userAuthority);
        if (StringUtils.isBlank(fileId)) {
            throw new IllegalArgumentException("fileId cannot be empty");
        }
        ResourceLibraryFileBean bean = fileRepo.findById(fileId.trim());
        if (bean == null || !StringUtils.equals(ownerId, bean.getOwnerId())) {
            throw new IllegalArgumentException("Resource library file not found: " + fileId);
        }
        return bean;
    }

    private ResourceLibraryFileBean requirePersistedFile(String fileId) {
        if (StringUtils.isBlank(fileId)) {
            throw new IllegalArgumentException("fileId cannot be empty");
        }
        ResourceLibraryFileBean bean = fileRepo.findById(fileId.trim());
        if (bean == null) {
            throw new IllegalArgumentException("Resource library file not found: " + fileId);
        }
        return bean;
    }

    private Attachment requireAttachment(ResourceLibraryFileBean bean) {
        Attachment attachment = StringUtils.isBlank(bean.getAttachmentId())
                ? null
                : AttachmentHelper.getAttachment(bean.getAttachmentId());
        if (attachment == null || attachment.getBytes() == null) {
            throw new IllegalArgumentException("Resource library attachment not found: " + bean.getId());
        }
        return attachment;
    }

    private void ensureNameNotExists(String ownerId, String name, String currentFileId) {
        ResourceLibraryFileBean existing = fileRepo.findByOwnerAndName(ownerId, name);
        if (existing != null && !StringUtils.equals(existing.getId(), currentFileId)) {
            throw new IllegalArgumentException("Resource library file name already exists: " + name);
        }
    }

    private ResourceLibraryCreateFileResultDTO overwriteFile(ResourceLibraryCreateFileDTO command,
                                                             AgentArtifactAccessDTO accessDTO,
                                                             ArtifactSnapshot snapshot,
                                                             String fileName,
                                                             UserAuthority userAuthority) {
        ResourceLibraryFileBean target = requireOwnedFile(command.getTargetFileId(), userAuthority);
        if (!StringUtils.equals(target.getName(), fileName)) {
            throw new IllegalArgumentException("overwrite target file name mismatch");
        }
        List<ResourceLibrarySessionBean> bindings = sessionRepo.listByFile(target.getOwnerId(), target.getId());
        String oldAttachmentId = target.getAttachmentId();
        String oldReadableAttachmentId = target.getReadableAttachmentId();
        Attachment attachment = AttachmentHelper.addAttachment(ATTACHMENT_MODULE, target.getName(), snapshot.bytes, AttachmentScope.HOLDER);
        if (attachment == null || StringUtils.isBlank(attachment.getID())) {
            throw new IllegalStateException("Create resource library attachment failed");
        }
        boolean saved = false;
        try {
            int nextRevision = defaultRevision(target) + 1;
            target.setAttachmentId(attachment.getID());
            target.setMimeType(StringUtils.defaultIfBlank(StringUtils.trimToNull(snapshot.contentType),
                    guessContentType(target.getName(), target.getExtension())));
            target.setRevision(nextRevision);
            target.setSourceAgentId(StringUtils.trimToNull(command.getAgentId()));
            target.setSourceSessionId(accessDTO.getSessionId());
            target.setSourceQueryId(StringUtils.trimToNull(command.getQueryId()));
            target.setSourceArtifactPath(accessDTO.getPath());
            target.setReadableAttachmentId(null);
            target.setReadableRevision(null);
            target.setReadableStatus(resolveReadableInitialStatus(target));
            target.setReadableError(null);
            target.setReadableUpdatedAt(null);
            String description = normalizeDescription(command.getDescription());
            if (StringUtils.isNotBlank(description)) {
                target.setDescription(description);
            }
            target.setUpdatedAt(System.currentTimeMillis());
            fileRepo.save(target);
            saved = true;
            removeAttachmentQuietly(oldAttachmentId);
            removeAttachmentQuietly(oldReadableAttachmentId);
            clearLibraryPreviewCacheQuietly(target.getId());
            removeLibrarySessions(bindings, userAuthority);
            sessionRepo.removeByFileId(target.getId());
            scheduleReadableGeneration(target);
            scheduleThumbnailGeneration(target);
            return createResult(CREATE_STATUS_OVERWRITTEN, target.getId(), target.getName());
        } catch (RuntimeException e) {
            if (!saved) {
                removeAttachmentQuietly(attachment.getID());
            }
            throw e;
        }
    }

    private ResourceLibraryCreateFileResultDTO createResult(String status, String fileId, String name) {
        ResourceLibraryCreateFileResultDTO dto = new ResourceLibraryCreateFileResultDTO();
        dto.setStatus(status);
        dto.setFileId(fileId);
        dto.setName(name);
        return dto;
    }

    private ResourceLibraryCreateFileResultDTO createExistsResult(ResourceLibraryFileBean existing, String suggestedName) {
        ResourceLibraryCreateFileResultDTO dto = createResult(CREATE_STATUS_EXISTS, existing.getId(), existing.getName());
        dto.setSuggestedName(suggestedName);
        return dto;
    }

    private ResourceLibraryCreateFileResultDTO createConflictResult(ResourceLibraryFileBean conflict, String suggestedName) {
        ResourceLibraryCreateFileResultDTO dto = new ResourceLibraryCreateFileResultDTO();
        dto.setStatus(CREATE_STATUS_CONFLICT);
        dto.setConflictFileId(conflict.getId());
        dto.setConflictName(conflict.getName());
        dto.setSuggestedName(suggestedName);
        return dto;
    }

    private String normalizeCreateAction(String action) {
        String normalized = StringUtils.defaultIfBlank(action, CREATE_ACTION_NONE).trim();
        if (!CREATE_ACTION_NONE.equals(normalized)
                && !CREATE_ACTION_SAVE_AS.equals(normalized)
                && !CREATE_ACTION_OVERWRITE.equals(normalized)) {
            throw new IllegalArgumentException("Unsupported resource library create action: " + action);
        }
        return normalized;
    }

    private String generateAvailableFileName(String ownerId, String fileName) {
        String sanitized = sanitizeFileName(fileName);
        if (fileRepo.findByOwnerAndName(ownerId, sanitized) == null) {
            return sanitized;
        }
        String extension = "";
        String baseName = sanitized;
        int dotIndex = sanitized.lastIndexOf('.');
        if (dotIndex > 0) {
            baseName = sanitized.substring(0, dotIndex);
            extension = sanitized.substring(dotIndex);
        }
        int startIndex = 1;
        int underlineIndex = baseName.lastIndexOf('_');
        if (underlineIndex >= 0 && underlineIndex < baseName.length() - 1) {
            String suffix = baseName.substring(underlineIndex + 1);
            Integer parsedSuffix = parsePositiveInteger(suffix);
            if (parsedSuffix != null) {
                baseName = baseName.substring(0, underlineIndex);
                startIndex = parsedSuffix + 1;
            }
        }
        for (int index = startIndex; index < startIndex + 10000; index++) {
            String candidate = buildAvailableCandidateName(baseName, extension, index);
            if (fileRepo.findByOwnerAndName(ownerId, candidate) == null) {
                return candidate;
            }
        }
        String fallback = truncateName(baseName + "_" + UUID.randomUUID() + extension);
        if (fileRepo.findByOwnerAndName(ownerId, fallback) == null) {
            return fallback;
        }
        throw new IllegalStateException("Generate resource library file name failed");
    }

    private Integer parsePositiveInteger(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return null;
            }
        }
        try {
            long parsed = Long.parseLong(value);
            // leave room for the 10000 candidate suffixes without overflowing
            return parsed >= 0 && parsed < Integer.MAX_VALUE - 10000 ? (int) parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String buildAvailableCandidateName(String baseName, String extension, int index) {
        String suffix = "_" + index;
        int maxExtensionLength = Math.max(0, MAX_NAME_LENGTH - suffix.length() - 1);
        String normalizedExtension = StringUtils.defaultString(extension);
        if (normalizedExtension.length() > maxExtensionLength) {
            normalizedExtension = normalizedExtension.substring(0, maxExtensionLength);
        }
        return truncateBaseName(baseName, normalizedExtension, index) + suffix + normalizedExtension;
    }

    private String truncateBaseName(String baseName, String extension, int index) {
        String suffix = "_" + index;
        int maxBaseLength = MAX_NAME_LENGTH - suffix.length() - StringUtils.length(extension);
        String normalizedBaseName = StringUtils.defaultIfBlank(baseName, "resource-file");
        if (normalizedBaseName.length() <= maxBaseLength) {
            return normalizedBaseName;
        }
        return normalizedBaseName.substring(0, Math.max(1, maxBaseLength));
    }

    private String truncateName(String name) {
        if (StringUtils.length(name) <= MAX_NAME_LENGTH) {
            return name;
        }
        return name.substring(0, MAX_NAME_LENGTH);
    }

    private void fillMissingDescription(ResourceLibraryFileBean existing, ResourceLibraryCreateFileDTO command) {
        if (existing == null || StringUtils.isNotBlank(existing.getDescription())) {
            return;
        }
        String description = normalizeDescription(command.getDescription());
        if (StringUtils.isBlank(description)) {
            return;
        }
        existing.setDescription(description);
        existing.setUpdatedAt(System.currentTimeMillis());
        fileRepo.save(existing);
    }

    private List<ResourceLibraryFileDTO> toDTOs(List<ResourceLibraryFileBean> beans) {
        if (beans == null) {
            return Collections.emptyList();
        }
        return beans.stream().map(this::toDTO).collect(Collectors.toList());
    }

    private ResourceLibraryFileDTO toDTO(ResourceLibraryFileBean bean) {
        ResourceLibraryFileDTO dto = new ResourceLibraryFileDTO();
        ResourceLibraryPreviewBean thumbnail = previewRepo.findByFileIdAndType(bean.getId(), PREVIEW_TYPE_THUMBNAIL);
        dto.setFileId(bean.getId());
        dto.setName(bean.getName());
        dto.setExtension(bean.getExtension());
        dto.setType(bean.getFileType());
        dto.setDescription(bean.getDescription());
        dto.setThumbnailStatus(resolveThumbnailStatus(bean, thumbnail));
        dto.setContentType(bean.getMimeType());
        dto.setPreview(buildPreview(bean));
        dto.setLastAccessedAt(bean.getLastAccessedAt());
        dto.setCreatedAt(bean.getCreatedAt());
        dto.setUpdatedAt(bean.getUpdatedAt());
        return dto;
    }

    private void touchLastAccessedAt(ResourceLibraryFileBean bean) {
        if (bean == null || StringUtils.isBlank(bean.getId())) {
            return;
        }
        long now = System.currentTimeMillis();
        bean.setLastAccessedAt(now);
        fileRepo.updateLastAccessedAt(bean.getId(), now);
    }

    private String resolveThumbnailStatus(ResourceLibraryFileBean bean, ResourceLibraryPreviewBean thumbnail) {
        if (thumbnail == null) {
            return null;
        }
        if (!Integer.valueOf(defaultRevision(bean)).equals(thumbnail.getFileRevision())) {
            return PREVIEW_STATUS_PENDING;
        }
        return thumbnail.getStatus();
    }

    private String normalizeDescription(String description) {
        if (StringUtils.isBlank(description)) {
            return null;
        }
        String normalizedDescription = description.trim();
        if (normalizedDescription.length() <= MAX_DESCRIPTION_LENGTH) {
            return normalizedDescription;
        }
        return normalizedDescription.substring(0, MAX_DESCRIPTION_LENGTH);
    }

    private ResourceLibraryPreviewDTO buildPreview(ResourceLibraryFileBean bean) {
        ResourceLibraryPreviewDTO previewDTO = new ResourceLibraryPreviewDTO();
        previewDTO.setMode(resolvePreviewMode(bean.getExtension()));
        previewDTO.setContentType(resolvePreviewContentType(bean));
        return previewDTO;
    }

    private String resolvePreviewContentType(ResourceLibraryFileBean bean) {
        if (isPptPreview(bean.getExtension())) {
            return resolveContentType(bean, null);
        }
        if (isExcelPreview(bean.getExtension())) {
            return "application/json;charset=UTF-8";
        }
        if (isOfficePreview(bean.getExtension())) {
            return "application/pdf";
        }
        if ("svg".equals(normalizeExtension(bean.getExtension()))) {
            return "image/svg+xml";
        }
        return bean.getMimeType();
    }

    private String resolvePreviewMode(String extension) {
        if (isTextPreview(extension)) {
            return "text";
        }
        if (isExcelPreview(extension)) {
            return "url";
        }
        if (isOfficePreview(extension)) {
            return "url";
        }
        String normalized = normalizeExtension(extension);
        if (URL_PREVIEW_EXTENSIONS.contains(normalized)) {
            return "url";
        }
        return "unsupported";
    }

    private boolean isTextPreview(String extension) {
        return TEXT_PREVIEW_EXTENSIONS.contains(normalizeExtension(extension));
    }

    private String resolveContentType(ResourceLibraryFileBean bean, Attachment attachment) {
        if ("svg".equals(normalizeExtension(bean.getExtension()))) {
            return "image/svg+xml";
        }
        return StringUtils.defaultIfBlank(bean.getMimeType(),
                StringUtils.defaultIfBlank(attachment == null ? null : attachment.getType(),
                        guessContentType(bean.getName(), bean.getExtension())));
    }

    private String guessContentType(String name, String extension) {
        String normalized = normalizeExtension(extension);
        if ("md".equals(normalized) || "markdown".equals(normalized) || "mdx".equals(normalized)) {
            return "text/markdown; charset=UTF-8";
        }
        if ("txt".equals(normalized) || "text".equals(normalized) || "log".equals(normalized)) {
            return "text/plain; charset=UTF-8";
        }
        if ("csv".equals(normalized)) {
            return "text/csv; charset=UTF-8";
        }
        if ("html".equals(normalized) || "htm".equals(normalized)) {
            return "text/html; charset=UTF-8";
        }
        if ("json".equals(normalized)) {
            return "application/json; charset=UTF-8";
        }
        if ("pdf".equals(normalized)) {
            return "application/pdf";
        }
        if ("png".equals(normalized)) {
            return "image/png";
        }
        if ("jpg".equals(normalized) || "jpeg".equals(normalized)) {
            return "image/jpeg";
        }
        if ("gif".equals(normalized)) {
            return "image/gif";
        }
        if ("webp".equals(normalized)) {
            return "image/webp";
        }
        if ("bmp".equals(normalized)) {
            return "image/bmp";
        }
        if ("svg".equals(normalized)) {
            return "image/svg+xml";
        }
        if ("ppt".equals(normalized)) {
            return "application/vnd.ms-powerpoint";
        }
        if ("pptx".equals(normalized)) {
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        if ("xls".equals(normalized)) {
            return "application/vnd.ms-excel";
        }
        if ("xlsx".equals(normalized)) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        if ("doc".equals(normalized)) {
            return "application/msword";
        }
        if ("docx".equals(normalized)) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        return StringUtils.isBlank(name) ? "application/octet-stream" : "application/octet-stream";
    }

    private String resolveFileType(String extension) {
        String normalized = normalizeExtension(extension);
        if ("xls".equals(normalized) || "xlsx".equals(normalized) || "csv".equals(normalized)) {
            return "table";
        }
        if ("ppt".equals(normalized) || "pptx".equals(normalized)) {
            return "ppt";
        }
        if ("html".equals(normalized) || "htm".equals(normalized)) {
            return "webpage";
        }
        if ("png".equals(normalized)
                || "jpg".equals(normalized)
                || "jpeg".equals(normalized)
                || "gif".equals(normalized)
                || "bmp".equals(normalized)
                || "webp".equals(normalized)
                || "svg".equals(normalized)) {
            return "image";
        }
        if ("txt".equals(normalized)
                || "text".equals(normalized)
                || "log".equals(normalized)) {
            return "text";
        }
        if ("md".equals(normalized)
                || "markdown".equals(normalized)
                || "mdx".equals(normalized)
                || "doc".equals(normalized)
                || "docx".equals(normalized)
                || "pdf".equals(normalized)) {
            return "document";
        }
        return "other";
    }

    private String resolvePreviewFileType(ResourceLibraryFileBean bean) {
        String normalized = normalizeExtension(bean == null ? null : bean.getExtension());
        if ("png".equals(normalized)
                || "jpg".equals(normalized)
                || "jpeg".equals(normalized)
                || "gif".equals(normalized)
                || "bmp".equals(normalized)
                || "webp".equals(normalized)
                || "svg".equals(normalized)) {
            return "IMAGE";
        }
        if ("pdf".equals(normalized)) {
            return "PDF";
        }
        if ("ppt".equals(normalized) || "pptx".equals(normalized)) {
            return "PRESENTATION";
        }
        if ("xls".equals(normalized) || "xlsx".equals(normalized)) {
            return "SPREADSHEET";
        }
        if ("csv".equals(normalized)) {
            return "CSV";
        }
        if ("md".equals(normalized) || "markdown".equals(normalized) || "mdx".equals(normalized)) {
            return "MARKDOWN";
        }
        if ("json".equals(normalized)) {
            return "JSON";
        }
        if ("txt".equals(normalized) || "text".equals(normalized) || "log".equals(normalized)) {
            return "TEXT";
        }
        if ("doc".equals(normalized) || "docx".equals(normalized)) {
            return "WORD";
        }
        if ("html".equals(normalized) || "htm".equals(normalized)) {
            return "HTML";
        }
        if ("zip".equals(normalized) || "skill".equals(normalized) || "rar".equals(normalized) || "7z".equals(normalized)) {
            return "ARCHIVE";
        }
        return "UNKNOWN";
    }

    private boolean shouldSkipThumbnail(ResourceLibraryFileBean bean) {
        String fileType = resolvePreviewFileType(bean);
        return "UNKNOWN".equals(fileType) || "ARCHIVE".equals(fileType) || "HTML".equals(fileType);
    }

    private void scheduleThumbnailGeneration(ResourceLibraryFileBean bean) {
        if (bean == null || StringUtils.isBlank(bean.getId())) {
            return;
        }
        ResourceLibraryPreviewBean oldPreview = previewRepo.findByFileIdAndType(bean.getId(), PREVIEW_TYPE_THUMBNAIL);
        upsertThumbnailPreview(bean, PREVIEW_STATUS_PENDING, null, null, null);
        if (oldPreview != null) {
            removeAttachmentQuietly(oldPreview.getAttachmentId());
        }
        THUMBNAIL_EXECUTOR.submit(() -> generateThumbnail(bean.getId(), defaultRevision(bean)));
    }

    private void generateThumbnail(String fileId, int revision) {
        ResourceLibraryFileBean bean = fileRepo.findById(fileId);
        if (bean == null || defaultRevision(bean) != revision) {
            return;
        }
        if (shouldSkipThumbnail(bean)) {
            markThumbnailFailed(bean, "unsupported file type");
            return;
        }
        try {
            Attachment sourceAttachment = requireAttachment(bean);
            String sourceContentType = resolveContentType(bean, sourceAttachment);
            ResourceLibraryThumbnailResult result = bridgeConnector.generateLibraryThumbnail(
                    resolvePreviewFileType(bean),
                    bean.getName(),
                    sourceContentType,
                    sourceAttachment.getBytes(),
                    THUMBNAIL_WIDTH,
                    THUMBNAIL_HEIGHT
            );
            if (result == null || result.isFallback() || result.getBytes() == null || result.getBytes().length == 0) {
                markThumbnailFailed(bean, "thumbnail fallback");
                return;
            }
            ResourceLibraryFileBean latest = fileRepo.findById(fileId);
            if (latest == null || defaultRevision(latest) != revision) {
                return;
            }
            Attachment thumbnailAttachment = AttachmentHelper.addAttachment(
                    THUMBNAIL_ATTACHMENT_MODULE,
                    buildThumbnailFileName(latest),
                    result.getBytes(),
                    AttachmentScope.HOLDER
            );
            if (thumbnailAttachment == null || StringUtils.isBlank(thumbnailAttachment.getID())) {
                markThumbnailFailed(latest, "thumbnail attachment create failed");
                return;
            }
            try {
                upsertThumbnailPreview(latest, PREVIEW_STATUS_READY,
                        thumbnailAttachment.getID(),
                        StringUtils.defaultIfBlank(result.getContentType(), "image/png"),
                        null);
            } catch (RuntimeException e) {
                removeAttachmentQuietly(thumbnailAttachment.getID());
                throw e;
            }
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("Generate resource library thumbnail failed, fileId={}", fileId, e);
            ResourceLibraryFileBean latest = fileRepo.findById(fileId);
            if (latest != null && defaultRevision(latest) == revision) {
                markThumbnailFailed(latest, e.getMessage());
            }
        }
    }

    private void markThumbnailFailed(ResourceLibraryFileBean bean, String error) {
        upsertThumbnailPreview(bean, PREVIEW_STATUS_FAILED, null, null, normalizePreviewError(error));
    }

    private void upsertThumbnailPreview(ResourceLibraryFileBean bean,
                                        String status,
                                        String attachmentId,
                                        String contentType,
                                        String error) {
        long now = System.currentTimeMillis();
        ResourceLibraryPreviewBean preview = previewRepo.findByFileIdAndType(bean.getId(), PREVIEW_TYPE_THUMBNAIL);
        if (preview == null) {
            preview = new ResourceLibraryPreviewBean();
            preview.setId(UUID.randomUUID().toString());
            preview.setFileId(bean.getId());
            preview.setPreviewType(PREVIEW_TYPE_THUMBNAIL);
            preview.setCreatedAt(now);
        }
        preview.setFileRevision(defaultRevision(bean));
        preview.setAttachmentId(attachmentId);
        preview.setContentType(contentType);
        preview.setStatus(status);
        preview.setError(error);
        preview.setUpdatedAt(now);
        previewRepo.save(preview);
    }

    private void validateDoraAgentForFileChat(String agentId, UserAuthority userAuthority) {
        AgentBean agentBean = agentAuthService.getAccessiblePublishedAgent(userAuthority, agentId);
        if (agentBean == null || agentBean.resolveAgentType() != AgentType.DORA) {
            throw new IllegalArgumentException("Resource library chat only supports Dora agent");
        }
    }

    private boolean isFileChat(Map<String, Object> parameters) {
        Map<String, Object> raw = parameters == null ? new HashMap<>() : asMap(parameters.get(RESOURCE_LIBRARY_KEY));
        return MODE_FILE_CHAT.equals(String.valueOf(raw.get("mode")));
    }

    private ResourceLibraryFileBean requireOwnedLibraryFile(String fileId, UserAuthority userAuthority) {
        if (StringUtils.isBlank(fileId)) {
            throw new IllegalArgumentException("fileId cannot be empty");
        }
        ResourceLibraryFileBean bean = fileRepo.findById(fileId.trim());
        if (bean == null || userAuthority == null || !StringUtils.equals(userAuthority.getUserId(), bean.getOwnerId())) {
            throw new IllegalArgumentException("Resource library file not found: " + fileId);
        }
        return bean;
    }

    private LibraryFileChatSource resolveFileChatSource(ResourceLibraryFileBean file) {
        Attachment attachment = StringUtils.isBlank(file.getAttachmentId())
                ? null
                : AttachmentHelper.getAttachment(file.getAttachmentId());
        if (attachment == null || attachment.getBytes() == null || attachment.getBytes().length == 0) {
            throw new IllegalArgumentException("Resource library attachment not found: " + file.getId());
        }
        LibraryFileChatSource source = new LibraryFileChatSource();
        source.attachment = attachment;
        source.fileName = file.getName();
        source.contentType = resolveContentType(file, attachment);
        return source;
    }

    private ResourceLibrarySessionBean bindFileChatSession(ResourceLibraryFileBean file,
                                                           String agentId,
                                                           String sessionId,
                                                           String ownerId) {
        ResourceLibrarySessionBean binding = sessionRepo.findByFileAndSession(file.getId(), sessionId);
        long now = System.currentTimeMillis();
        if (binding != null) {
            return binding;
        }
        binding = new ResourceLibrarySessionBean();
        binding.setId(UUID.randomUUID().toString());
        binding.setFileId(file.getId());
        binding.setSessionId(sessionId);
        binding.setAgentId(agentId);
        binding.setOwnerId(ownerId);
        binding.setBaseRevision(defaultRevision(file));
        binding.setSyncedRevision(defaultRevision(file));
        binding.setDirty(Boolean.FALSE);
        binding.setCreatedAt(now);
        binding.setLastActiveAt(now);
        return binding;
    }

    private void syncFileChatWorkingCopy(ResourceLibraryFileBean file,
                                         ResourceLibrarySessionBean binding,
                                         LibraryFileChatSource fileSource) {
        boolean dirty = Boolean.TRUE.equals(binding.getDirty());
        boolean needSync = StringUtils.isBlank(binding.getWorkingCopyPath())
                || (!dirty && !Integer.valueOf(defaultRevision(file)).equals(binding.getSyncedRevision()));
        if (!needSync) {
            return;
        }
        ResourceLibraryWorkingCopyResult result = bridgeConnector.syncLibraryWorkingCopy(
                file.getId(),
                binding.getSessionId(),
                fileSource.fileName,
                fileSource.contentType,
                defaultRevision(file),
                fileSource.attachment.getBytes()
        );
        binding.setWorkingCopyDir(result.getWorkingCopyDir());
        binding.setWorkingCopyPath(result.getWorkingCopyPath());
        binding.setWorkingCopyChecksum(result.getChecksum());
        binding.setBaseRevision(defaultRevision(file));
        binding.setSyncedRevision(defaultRevision(file));
        binding.setDirty(Boolean.FALSE);
    }

    private Map<String, Object> buildTrustedFileChatParameters(ResourceLibraryFileBean file,
                                                               ResourceLibrarySessionBean binding,
                                                               LibraryFileChatSource fileSource) {
        Map<String, Object> params = new HashMap<>();
        params.put("mode", MODE_FILE_CHAT);
        params.put("fileId", file.getId());
        params.put("sessionId", binding.getSessionId());
        params.put("fileName", file.getName());
        params.put("contentType", fileSource.contentType);
        params.put("revision", defaultRevision(file));
        params.put("workingCopyDir", binding.getWorkingCopyDir());
        params.put("workingCopyPath", binding.getWorkingCopyPath());
        return params;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            return new HashMap<>((Map<String, Object>) value);
        }
        return new HashMap<>();
    }

    private void scheduleReadableGeneration(ResourceLibraryFileBean bean) {
        if (bean == null || StringUtils.isBlank(bean.getId())) {
            return;
        }
        if (!needsReadableGeneration(bean)) {
            return;
        }
        String oldReadableAttachmentId = bean.getReadableAttachmentId();
        markReadablePending(bean);
        removeAttachmentQuietly(oldReadableAttachmentId);
        READABLE_EXECUTOR.submit(() -> generateReadable(bean.getId(), defaultRevision(bean)));
    }

    private void generateReadable(String fileId, int revision) {
        ResourceLibraryFileBean bean = fileRepo.findById(fileId);
        if (bean == null || defaultRevision(bean) != revision) {
            return;
        }
        try {
            Attachment sourceAttachment = requireAttachment(bean);
            createReadableFile(bean, sourceAttachment);
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("Generate resource library readable failed, fileId={}", fileId, e);
            ResourceLibraryFileBean latest = fileRepo.findById(fileId);
            if (latest != null && defaultRevision(latest) == revision) {
                markReadableFailed(latest, e.getMessage());
            }
        }
    }

    private ResourceLibraryReadableFileDTO createReadableFile(ResourceLibraryFileBean bean, Attachment sourceAttachment) {
        ReadableSnapshot snapshot = buildReadableSnapshot(bean, sourceAttachment);
        if (snapshot == null || snapshot.bytes == null || snapshot.bytes.length == 0) {
            markReadableFailed(bean, "readable content is empty");
            throw new IllegalStateException("Resource library readable content is empty");
        }
        ResourceLibraryFileBean latest = fileRepo.findById(bean.getId());
        if (latest == null || defaultRevision(latest) != defaultRevision(bean)) {
            throw new IllegalStateException("Resource library file revision changed during readable generation");
        }
        Attachment readableAttachment = AttachmentHelper.addAttachment(
                READABLE_ATTACHMENT_MODULE,
                snapshot.fileName,
                snapshot.bytes,
                AttachmentScope.HOLDER
        );
        if (readableAttachment == null || StringUtils.isBlank(readableAttachment.getID())) {
            markReadableFailed(latest, "readable attachment create failed");
            throw new IllegalStateException("Create resource library readable attachment failed");
        }
        try {
            markReadableReady(latest, readableAttachment.getID(), defaultRevision(latest), snapshot.contentType);
            return toReadableFileDTO(snapshot.fileName, snapshot.contentType, snapshot.bytes);
        } catch (RuntimeException e) {
            removeAttachmentQuietly(readableAttachment.getID());
            throw e;
        }
    }

    private ReadableSnapshot buildReadableSnapshot(ResourceLibraryFileBean bean, Attachment sourceAttachment) {
        ResourceLibraryReadableResult result = bridgeConnector.generateLibraryReadable(
                bean.getName(),
                resolveContentType(bean, sourceAttachment),
                sourceAttachment.getBytes()
        );
        if (result == null || StringUtils.isBlank(result.getContent())) {
            return null;
        }
        ReadableSnapshot snapshot = new ReadableSnapshot();
        snapshot.fileName = StringUtils.defaultIfBlank(result.getFileName(), buildReadableFileName(bean));
        snapshot.contentType = StringUtils.defaultIfBlank(result.getContentType(), "text/markdown; charset=UTF-8");
        snapshot.bytes = result.getContent().getBytes(StandardCharsets.UTF_8);
        return snapshot;
    }

    private boolean needsReadableGeneration(ResourceLibraryFileBean bean) {
        return bean != null && READABLE_CONVERT_EXTENSIONS.contains(normalizeExtension(bean.getExtension()));
    }

    private boolean isReadableReady(ResourceLibraryFileBean bean) {
        return PREVIEW_STATUS_READY.equals(bean.getReadableStatus())
                && Integer.valueOf(defaultRevision(bean)).equals(bean.getReadableRevision())
                && StringUtils.isNotBlank(bean.getReadableAttachmentId());
    }

    private Attachment requireReadableAttachment(ResourceLibraryFileBean bean) {
        Attachment attachment = StringUtils.isBlank(bean.getReadableAttachmentId())
                ? null
                : AttachmentHelper.getAttachment(bean.getReadableAttachmentId());
        if (attachment == null || attachment.getBytes() == null || attachment.getBytes().length == 0) {
            throw new IllegalStateException("Resource library readable attachment not found: " + bean.getId());
        }
        return attachment;
    }

    private ResourceLibraryReadableFileDTO toReadableFileDTO(ResourceLibraryFileBean bean, Attachment attachment) {
        return toReadableFileDTO(buildReadableFileName(bean),
                StringUtils.defaultIfBlank(attachment.getType(), "text/markdown; charset=UTF-8"),
                attachment.getBytes());
    }

    private ResourceLibraryReadableFileDTO toReadableFileDTO(String fileName, String contentType, byte[] bytes) {
        ResourceLibraryReadableFileDTO dto = new ResourceLibraryReadableFileDTO();
        dto.setFileName(fileName);
        dto.setContentType(contentType);
        dto.setBytes(bytes);
        return dto;
    }

    private String resolveReadableInitialStatus(ResourceLibraryFileBean bean) {
        return needsReadableGeneration(bean) ? PREVIEW_STATUS_PENDING : null;
    }

    private void markReadablePending(ResourceLibraryFileBean bean) {
        updateReadableState(bean, null, null, PREVIEW_STATUS_PENDING, null, null);
    }

    private void markReadableReady(ResourceLibraryFileBean bean, String attachmentId, int revision, String contentType) {
        updateReadableState(bean, attachmentId, revision, PREVIEW_STATUS_READY, null, contentType);
    }

    private void markReadableFailed(ResourceLibraryFileBean bean, String error) {
        updateReadableState(bean, null, defaultRevision(bean), PREVIEW_STATUS_FAILED, normalizePreviewError(error), null);
    }

    private void updateReadableState(ResourceLibraryFileBean bean,
                                     String attachmentId,
                                     Integer revision,
                                     String status,
                                     String error,
                                     String contentType) {
        if (bean == null || StringUtils.isBlank(bean.getId())) {
            return;
        }
        ResourceLibraryFileBean latest = fileRepo.findById(bean.getId());
        if (latest == null) {
            return;
        }
        latest.setReadableAttachmentId(attachmentId);
        latest.setReadableRevision(revision);
        latest.setReadableStatus(status);
        latest.setReadableError(error);
        latest.setReadableUpdatedAt(System.currentTimeMillis());
        fileRepo.save(latest);
    }

    private ResourceLibrarySessionBean requireOwnedBinding(ResourceLibraryFileBean file,
                                                           String sessionId,
                                                           UserAuthority userAuthority) {
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException("sessionId cannot be empty");
        }
        ResourceLibrarySessionBean binding = sessionRepo.findByFileAndSession(file.getId(), sessionId.trim());
        if (binding == null || !StringUtils.equals(requireUserId(userAuthority), binding.getOwnerId())) {
            throw new IllegalArgumentException("Resource library working copy session not found: " + sessionId);
        }
        return binding;
    }

    private ResourceLibraryChatSessionDTO toChatSessionDTO(ResourceLibrarySessionBean binding,
                                                           UserAuthority userAuthority) {
        AgentSession session = doraSessionService.getSession(binding.getSessionId(), userAuthority);
        if (session == null) {
            return null;
        }
        ResourceLibraryChatSessionDTO dto = new ResourceLibraryChatSessionDTO();
        dto.setSessionId(binding.getSessionId());
        dto.setAgentId(binding.getAgentId());
        dto.setName(StringUtils.defaultIfBlank(session.getName(), "New Chat"));
        dto.setLastActiveAt(String.valueOf(binding.getLastActiveAt()));
        return dto;
    }

    private ResourceLibrarySidebarSessionDTO toSidebarSessionDTO(ResourceLibrarySessionBean binding,
                                                                 UserAuthority userAuthority) {
        AgentSession session = doraSessionService.getSession(binding.getSessionId(), userAuthority);
        ResourceLibraryFileBean file = fileRepo.findById(binding.getFileId());
        if (session == null || file == null || !StringUtils.equals(requireUserId(userAuthority), file.getOwnerId())) {
            return null;
        }
        SessionItemDTO sessionDTO = new SessionItemDTO();
        sessionDTO.setId(session.getSessionId());
        sessionDTO.setName(session.getName());
        sessionDTO.setTimestamp(binding.getLastActiveAt());
        ResourceLibrarySidebarSessionDTO dto = new ResourceLibrarySidebarSessionDTO();
        dto.setSession(sessionDTO);
        dto.setFile(toDTO(file));
        return dto;
    }

    private void removeLibrarySessions(List<ResourceLibrarySessionBean> bindings, UserAuthority userAuthority) {
        if (bindings == null || bindings.isEmpty()) {
            return;
        }
        for (ResourceLibrarySessionBean binding : bindings) {
            try {
                doraSessionService.deleteSession(binding.getSessionId(), userAuthority);
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error("Delete resource library Dora session failed, sessionId={}", binding.getSessionId(), e);
            }
        }
    }

    private void removeLibrarySessionsStrictly(List<ResourceLibrarySessionBean> bindings, UserAuthority userAuthority) {
        if (bindings == null || bindings.isEmpty()) {
            return;
        }
        for (ResourceLibrarySessionBean binding : bindings) {
            doraSessionService.deleteSession(binding.getSessionId(), userAuthority);
        }
    }

    private void removePreviewAttachments(List<ResourceLibraryPreviewBean> previews) {
        if (previews == null || previews.isEmpty()) {
            return;
        }
        for (ResourceLibraryPreviewBean preview : previews) {
            if (preview == null) {
                continue;
            }
            removeAttachmentQuietly(preview.getAttachmentId());
        }
    }

    private DoraLibFileShareRepo requireFileShareRepo() {
        if (fileShareRepo == null) {
            throw new IllegalStateException("Resource library file share repo is not initialized");
        }
        return fileShareRepo;
    }

    private void validateSameExtension(String currentExtension, String workingCopyName) {
        String normalizedCurrentExtension = normalizeExtension(currentExtension);
        String workingCopyExtension = extractExtension(workingCopyName);
        if (!StringUtils.equals(normalizedCurrentExtension, workingCopyExtension)) {
            throw new IllegalArgumentException("Resource library working copy extension mismatch");
        }
    }

    private void refreshBindingFromWorkingCopy(ResourceLibrarySessionBean binding,
                                               ResourceLibraryWorkingCopyResult workingCopy,
                                               boolean updateLastActiveAt) {
        boolean changed = false;
        if (StringUtils.isNotBlank(workingCopy.getWorkingCopyDir())
                && !StringUtils.equals(binding.getWorkingCopyDir(), workingCopy.getWorkingCopyDir())) {
            binding.setWorkingCopyDir(workingCopy.getWorkingCopyDir());
            changed = true;
        }
        if (StringUtils.isNotBlank(workingCopy.getWorkingCopyPath())
                && !StringUtils.equals(binding.getWorkingCopyPath(), workingCopy.getWorkingCopyPath())) {
            binding.setWorkingCopyPath(workingCopy.getWorkingCopyPath());
            changed = true;
        }
        if (StringUtils.isNotBlank(workingCopy.getChecksum())
                && !StringUtils.equals(binding.getWorkingCopyChecksum(), workingCopy.getChecksum())) {
            binding.setWorkingCopyChecksum(workingCopy.getChecksum());
            changed = true;
        }
        if (workingCopy.getDirty() != null && !workingCopy.getDirty().equals(binding.getDirty())) {
            binding.setDirty(workingCopy.getDirty());
            changed = true;
        }
        if (updateLastActiveAt) {
            binding.setLastActiveAt(System.currentTimeMillis());
            changed = true;
        }
        if (changed) {
            sessionRepo.save(binding);
        }
    }

    private int defaultRevision(ResourceLibraryFileBean bean) {
        return bean == null || bean.getRevision() == null ? 1 : bean.getRevision();
    }

    private String buildLibraryPreviewCacheKey(ResourceLibraryFileBean bean) {
        if (bean == null || StringUtils.isBlank(bean.getId())) {
            throw new IllegalArgumentException("Resource library file id cannot be empty");
        }
        return buildLibraryPreviewCachePrefix(bean.getId()) + defaultRevision(bean);
    }

    private String resolveLibraryPreviewCacheKey(ResourceLibraryFileBean bean) {
        return bean != null && isOfficePreview(bean.getExtension())
                ? buildLibraryPreviewCacheKey(bean)
                : null;
    }

    private String buildLibraryPreviewCachePrefix(String fileId) {
        if (StringUtils.isBlank(fileId)) {
            throw new IllegalArgumentException("Resource library file id cannot be empty");
        }
        return "library/" + fileId + "/";
    }

    private String buildThumbnailFileName(ResourceLibraryFileBean bean) {
        String baseName = StringUtils.defaultIfBlank(bean == null ? null : bean.getName(), "resource-file");
        return baseName + ".thumbnail.png";
    }

    private String buildReadableFileName(ResourceLibraryFileBean bean) {
        String normalized = StringUtils.defaultIfBlank(bean == null ? null : bean.getName(), "resource-file");
        int dotIndex = normalized.lastIndexOf('.');
        String baseName = dotIndex > 0 ? normalized.substring(0, dotIndex) : normalized;
        return baseName + ".md";
    }

    private String normalizePreviewError(String error) {
        if (StringUtils.isBlank(error)) {
            return null;
        }
        String normalized = error.trim();
        if (normalized.length() <= MAX_PREVIEW_ERROR_LENGTH) {
            return normalized;
        }
        return normalized.substring(0, MAX_PREVIEW_ERROR_LENGTH);
    }

    private String sanitizeFileName(String name) {
        String trimmed = StringUtils.trimToNull(name);
        if (trimmed == null) {
            trimmed = "resource-file";
        }
        String sanitized = trimmed.replace('/', '_').replace('\\', '_');
        while (sanitized.contains("..")) {
            sanitized = sanitized.replace("..", ".");
        }
        sanitized = sanitized.replaceAll("[\\r\\n\\t\\u0000]", "_").trim();
        if (StringUtils.isBlank(sanitized)) {
            sanitized = "resource-file";
        }
        if (sanitized.length() > MAX_NAME_LENGTH) {
            sanitized = sanitized.substring(0, MAX_NAME_LENGTH);
        }
        return sanitized;
    }

    private String getBaseName(String path) {
        if (StringUtils.isBlank(path)) {
            return "resource-file";
        }
        String normalized = path.trim();
        int slashIndex = Math.max(normalized.lastIndexOf('/'), normalized.lastIndexOf('\\'));
        return slashIndex >= 0 && slashIndex < normalized.length() - 1
                ? normalized.substring(slashIndex + 1)
                : normalized;
    }

    private String extractExtension(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            return "";
        }
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex >= fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dotIndex + 1).toLowerCase(Locale.ROOT);
    }

    private String normalizeExtension(String extension) {
        return StringUtils.defaultString(extension).trim().toLowerCase(Locale.ROOT);
    }

    private String requireUserId(UserAuthority userAuthority) {
        String userId = resolveUserId(userAuthority);
        if (StringUtils.isBlank(userId)) {
            throw new IllegalArgumentException("userId cannot be empty");
        }
        return userId;
    }

    private String resolveUserId(UserAuthority userAuthority) {
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            return null;
        }
        return userAuthority.getUserId().trim();
    }

    private void removeAttachmentQuietly(String attachmentId) {
        if (StringUtils.isBlank(attachmentId)) {
            return;
        }
        try {
            AttachmentHelper.removeAttachment(attachmentId);
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("Remove resource library attachment failed, attachmentId={}", attachmentId, e);
        }
    }

    private void clearLibraryPreviewCacheQuietly(String fileId) {
        if (StringUtils.isBlank(fileId)) {
            return;
        }
        try {
            bridgeConnector.clearLibraryPreviewCache(buildLibraryPreviewCachePrefix(fileId));
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("Clear resource library preview cache failed, fileId={}", fileId, e);
        }
    }

    private void promoteLibraryPreviewCacheQuietly(ResourceLibraryFileBean bean, String sessionId) {
        if (bean == null || !isOfficePreview(bean.getExtension()) || StringUtils.isBlank(sessionId)) {
            return;
        }
        try {
            bridgeConnector.promoteLibraryPreviewCache(bean.getId(), sessionId, defaultRevision(bean));
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("Promote resource library preview cache failed, fileId={}, sessionId={}",
                    bean.getId(), sessionId, e);
        }
    }

    private static class ArtifactSnapshot {
        private byte[] bytes;

        private String contentType;

        private String fileName;
    }

    private static class LibraryFileChatSource {
        private Attachment attachment;

        private String fileName;

        private String contentType;
    }

    private static class ReadableSnapshot {
        private byte[] bytes;

        private String contentType;

        private String fileName;
    }
}
