/*
 * REST controller under /dora/datacenter that reads the data center node tree and creates,
 * deletes, renames and moves nodes. Each handler builds a UserAuthority from the servlet request
 * and passes it to DataCenterService or ExcelUploadService. Create, delete and rename calls run
 * inside DoraAuditLogService.record or recordBatch. The AuditCommand is built before the service
 * call and completed inside the callback once the outcome is known. Subject and dashboard adds
 * take a snapshot of the existing node keys of that type before the add, so the audit helper can
 * compare it with the nodes present afterwards. The class carries the read permission code, and
 * mutating handlers carry their own create, delete or edit code.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.audit.DataCenterAuditHelper;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditCommandFactory;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditLogService;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datacenter.ExcelUploadService;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;
import com.solberix.plugin.dora.agent.service.datacenter.command.DeleteNodeCommand;
import com.solberix.plugin.dora.agent.service.dto.DatasourceDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.DataCenterNodeDTO;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.controller.request.datacenter.AddDashboardRequest;
import com.solberix.plugin.dora.controller.request.datacenter.AddDirectoryRequest;
import com.solberix.plugin.dora.controller.request.datacenter.AddSubjectRequest;
import com.solberix.plugin.dora.controller.request.datacenter.DeleteNodesRequest;
import com.solberix.plugin.dora.controller.request.datacenter.ExcelUploadRequest;
import com.solberix.plugin.dora.controller.request.datacenter.MoveNodeRequest;
import com.solberix.plugin.dora.controller.request.datacenter.RenameNodeRequest;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * DataCenter controller - tree building and node management
 */
@RestController
@RequestMapping(value = "/dora/datacenter")
@DoraPermission(DoraPermissionCode.DATA_MANAGE_READ)
public class DataCenterController {

    /**
     * Upper bound on attachment ids per upload request; 10 ids pass, 11 are rejected before any
     * registration happens.
     */
    private static final int MAX_FILE_COUNT = 10;

    /**
     * The only collaborator that can be supplied from outside, through the package-private
     * constructor; the other three are always looked up.
     */
    private final DataCenterService dataCenterService;

    /**
     * Field initializers run in every constructor, so this bean and the two below are fetched from
     * ConversationContext even when the package-private constructor supplies the service.
     */
    private final ExceptionHandler aiExceptionHandler =
            ConversationContext.getBean(ExceptionHandler.class);

    private final ExcelUploadService excelUploadService =
            ConversationContext.getBean(ExcelUploadService.class);

    private final DoraAuditLogService auditLogService =
            ConversationContext.getBean(DoraAuditLogService.class);

    /**
     * Container entry point; resolves the service from ConversationContext and delegates to the
     * injecting constructor.
     */
    public DataCenterController() {
        this(ConversationContext.getBean(DataCenterService.class));
    }

    /**
     * Package-private so callers in the same package can pass a DataCenterService directly.
     */
    DataCenterController(DataCenterService dataCenterService) {
        this.dataCenterService = dataCenterService;
    }

    // ========================================
    // Tree / directory management
    // ========================================

    /**
     * Get tree nodes under a given parentId
     */
    @GetMapping("/nodes")
    public List<DataCenterNodeDTO> getNodes(@RequestParam(required = false) String parentId,
                                            HttpServletRequest httpReq) {
        // parentId is optional and passed to getChildren as is, including null; each bean is
        // mapped through DataCenterNodeDTO.fromBean, and the failure message embeds the raw
        // parentId.
        return aiExceptionHandler.handleException(
                () -> dataCenterService.getChildren(parentId, buildUserAuthority(httpReq)).stream().map(DataCenterNodeDTO::fromBean)
                        .collect(Collectors.toList()), "get tree node under " + parentId + " failed.");
    }

    /**
     * Get nodes by nodeType
     */
    @GetMapping("/nodes/type")
    public List<DataCenterNodeDTO> getNodesUnderType(@RequestParam("nodeType") String nodeType, HttpServletRequest httpReq) {
        // NodeType.valueOf is case-sensitive and throws for an unknown name; because it runs
        // inside the lambda, that failure reaches the exception handler rather than escaping
        // directly.
        return aiExceptionHandler.handleException(
                () -> dataCenterService.getByType(NodeType.valueOf(nodeType), buildUserAuthority(httpReq)).stream()
                        .map(DataCenterNodeDTO::fromBean).collect(Collectors.toList()),
                "get nodes for type " + nodeType + " failed."
        );
    }


    /**
     * Get the full datacenter tree
     */
    @GetMapping("/nodes/tree")
    public List<DataCenterNodeDTO> getTree(HttpServletRequest httpReq) {
        // Returns every node visible to the caller's authority as a list of DTOs, in the order
        // getAll supplies them.
        return aiExceptionHandler.handleException(
                () -> dataCenterService.getAll(buildUserAuthority(httpReq)).stream().map(DataCenterNodeDTO::fromBean)
                        .collect(Collectors.toList()), "get datacenter node tree failed.");
    }


    /**
     * Add subject nodes to data center.
     * User selects multiple subjects and adds them in one batch request.
     */
    @PostMapping("/add/subject")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_CREATE)
    public void addSubjectNodes(@RequestBody AddSubjectRequest request, HttpServletRequest httpReq) {
        // The count is used only for the log line; a null request or null subject list logs 0.
        int count = request == null || request.getSubjects() == null ? 0 : request.getSubjects().size();
        FineLoggerFactory.getLogger().info("[DataCenterController] Add subject nodes, count={}", count);
        UserAuthority auth = buildUserAuthority(httpReq);
        // Request keys use the subject id with a null entry id, built the same way as the keys of
        // stored nodes.
        Set<String> requestKeys = collectSubjectRequestKeys(request);
        // The snapshot must be taken before addNodes runs; taken afterwards, the freshly added
        // nodes would already be in beforeKeys.
        Set<String> beforeKeys = collectNodeKeys(NodeType.SUBJECT, auth);
        // Starts empty and is filled inside the callback; recordBatch receives this same list
        // reference.
        List<AuditCommand> commands = new ArrayList<>();
        // Unlike the dashboard handler, this one has no handleException wrapper, so exceptions
        // from the service or the audit log reach the caller.
        auditLogService.recordBatch(commands, () -> {
            dataCenterService.addNodes(toAddSubjectCommand(request), auth);
            // Re-reads the subject nodes after the add and passes them, with the request keys and
            // the pre-add snapshot, to the helper that appends create commands to the shared list.
            DataCenterAuditHelper.appendNewNodeCreateCommands(commands, NodeType.SUBJECT,
                    getExactTypeNodes(NodeType.SUBJECT, auth), requestKeys, beforeKeys, auth);
            // The callback's return value is not used by this handler.
            return null;
        });
    }

    /**
     * Add dashboard nodes to data center.
     * User selects multiple dashboards and adds them in one batch request.
     */
    @PostMapping("/add/dashboards")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_CREATE)
    public Response addDashboardNodes(@RequestBody AddDashboardRequest request, HttpServletRequest httpReq) {
        // Response.success is returned only when the add and the audit both complete; otherwise
        // the handler handles the exception with the given message.
        return aiExceptionHandler.handleException(() -> {
            int count = request == null || request.getEntries() == null ? 0 : request.getEntries().size();
            FineLoggerFactory.getLogger().info("[DataCenterController] Add dashboard nodes, entryCount={}", count);
            UserAuthority auth = buildUserAuthority(httpReq);
            // Dashboard keys combine report id and entry id, so two entries sharing a report id
            // but differing in entry id give distinct keys.
            Set<String> requestKeys = collectDashboardRequestKeys(request);
            Set<String> beforeKeys = collectNodeKeys(NodeType.DASHBOARD, auth);
            List<AuditCommand> commands = new ArrayList<>();
            auditLogService.recordBatch(commands, () -> {
                dataCenterService.addNodes(toAddDashboardCommand(request), auth);
                DataCenterAuditHelper.appendNewNodeCreateCommands(commands, NodeType.DASHBOARD,
                        getExactTypeNodes(NodeType.DASHBOARD, auth), requestKeys, beforeKeys, auth);
                return null;
            });
            return Response.success();
        }, "add dashboard nodes failed.");
    }

    /**
     * Delete a node from data center by ID
     */
    @PostMapping("/delete/node")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_DELETE)
    public void deleteNode(@RequestBody DeleteNodesRequest request, HttpServletRequest httpReq) {
        // The request is dereferenced here without a null check, unlike the rename and move
        // handlers.
        FineLoggerFactory.getLogger().info("[DataCenterController] Delete data center node, node id {}", request.getId());

        UserAuthority auth = buildUserAuthority(httpReq);
        // The node type comes from the request, not from the stored node, and must exactly match a
        // NodeType constant name.
        NodeType nodeType = NodeType.valueOf(request.getNodeType());
        // Looked up before deletion so the node name can still go into the audit command; a
        // missing id gives a null name.
        DataCenterNodeBean node = dataCenterService.getById(request.getId());
        AuditCommand command = DoraAuditCommandFactory.of(
                auth,
                "DATA",
                DataCenterAuditHelper.toAuditObjectType(nodeType),
                request.getId(),
                node == null ? null : node.getNodeName(),
                "DELETE"
        );
        auditLogService.record(command, () -> {
            dataCenterService.deleteNode(new DeleteNodeCommand(request.getId(), nodeType), auth);
            // Marked modified only if the node existed before the delete; deleting an unknown id
            // is recorded as unmodified.
            command.setModified(node != null);
            return null;
        });
    }

    /**
     * Add a directory node under a parent node
     */
    @PostMapping("/add/directory")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_CREATE)
    public DataCenterNodeDTO addDirectory(@RequestBody AddDirectoryRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
                    UserAuthority auth = buildUserAuthority(httpReq);
                    FineLoggerFactory.getLogger().info("[DataCenterController] Add directory, parentId={}",
                            request == null ? null : request.getParentId());
                    // The object id is null here because it only exists once the directory is
                    // created; it is filled in from the created bean inside the callback.
                    AuditCommand command = DoraAuditCommandFactory.of(
                            auth,
                            "DATA",
                            DataCenterAuditHelper.toAuditObjectType(NodeType.DIRECTORY),
                            null,
                            request == null ? null : request.getName(),
                            "CREATE"
                    );
                    return auditLogService.record(command, () -> {
                        // The null checks above guard only logging and the audit name; a null
                        // request fails here, inside the exception handler.
                        DataCenterNodeBean created = dataCenterService.addDirectory(request.getName(), request.getParentId(), auth);
                        command.setObjectId(created.getId());
                        command.setObjectName(created.getNodeName());
                        command.setModified(true);
                        return DataCenterNodeDTO.fromBean(created);
                    });
                }, "add directory " + (request == null ? null : request.getName()) + " under "
                        + (request == null ? null : request.getParentId()) + " failed.");
    }

    /**
     * Rename a data center node.
     */
    @PostMapping("/rename/node")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public void renameNode(@RequestBody RenameNodeRequest request, HttpServletRequest httpReq) {
        FineLoggerFactory.getLogger().info("[DataCenterController] Rename directory, id={}",
                request == null ? null : request.getId());
        UserAuthority auth = buildUserAuthority(httpReq);
        String nodeId = request == null ? null : request.getId();
        String nodeName = request == null ? null : request.getNewName();
        DataCenterNodeBean node = dataCenterService.getById(nodeId);
        // The type is taken from the stored node; when the id is unknown it defaults to DIRECTORY
        // so an audit object type can still be derived.
        NodeType nodeType = node == null ? NodeType.DIRECTORY : NodeType.valueOf(node.getNodeType());
        AuditCommand command = DoraAuditCommandFactory.of(
                auth,
                "DATA",
                DataCenterAuditHelper.toAuditObjectType(nodeType),
                nodeId,
                nodeName == null ? null : nodeName.trim(),
                "UPDATE"
        );
        auditLogService.record(command, () -> {
            dataCenterService.renameNode(nodeId, nodeName, auth);
            // Modified only when the node existed and its old name differs from the trimmed new
            // name; for example, old "Sales" and new " Sales " compare equal, so the rename is
            // logged as unmodified.
            command.setModified(node != null && !StringUtils.equals(node.getNodeName(), nodeName == null ? null : nodeName.trim()));
            return null;
        });
    }

    /**
     * Move a node to another directory.
     */
    @PostMapping("/move/node")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public void moveNode(@RequestBody MoveNodeRequest request, HttpServletRequest httpReq) {
        FineLoggerFactory.getLogger().info("[DataCenterController] Move node, id={}",
                request == null ? null : request.getId());
        // Moves are neither audited nor wrapped in the exception handler; a null request passes
        // null id and parent id to the service.
        dataCenterService.moveNode(request == null ? null : request.getId(),
                request == null ? null : request.getNewParentId(),
                buildUserAuthority(httpReq));
    }


    /**
     * Register uploaded Excel attachments as datasources.
     */
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_CREATE)
    @PostMapping("/upload")
    public Response uploadExcelFiles(@RequestBody ExcelUploadRequest request, HttpServletRequest httpReq) {
        // Authority is built before validation so it is available for the log line; it may be null
        // when the servlet request is.
        UserAuthority auth = buildUserAuthority(httpReq);

        if (request == null || CollectionUtils.isEmpty(request.getAttachmentIds())) {
            // Validation failures return an error Response with an empty code instead of throwing.
            return Response.error("", "attachmentIds cannot be empty");
        }

        if (request.getAttachmentIds().size() > MAX_FILE_COUNT) {
            return Response.error("", "File count exceeds maximum limit of " + MAX_FILE_COUNT);
        }

        FineLoggerFactory.getLogger().info("[DataCenterController] Register excel attachments, count={}, userId={}",
                request.getAttachmentIds().size(), auth != null ? auth.getUserId() : null);
        List<AuditCommand> commands = new ArrayList<>();
        // recordBatch returns the Response built in the callback, which handleException then
        // returns to the client.
        return aiExceptionHandler.handleException(() -> auditLogService.recordBatch(commands, () -> {
            List<DatasourceDTO> result = excelUploadService.registerFromAttachments(
                    request.getAttachmentIds(), request.getParentId(), auth);
            // Audit commands are derived from the registered datasource DTOs, so they are appended
            // only after registration succeeds.
            DataCenterAuditHelper.appendDatasourceCreateCommands(commands, result, auth);
            return Response.ok(result);
        }), "register excel attachments failed.");
    }

    /**
     * A null servlet request yields a null authority, which callers pass on to the services as is.
     */
    protected UserAuthority buildUserAuthority(HttpServletRequest httpReq) {
        if (httpReq == null) {
            return null;
        }
        return UserAuthorityUtil.constructUser(httpReq);
    }

    /**
     * Null subject entries are skipped; a null request yields an empty item list with a null
     * parent id. Subject items carry an analysis type but no entry id.
     */
    private AddNodesCommand toAddSubjectCommand(AddSubjectRequest request) {
        List<AddNodeItem> items = new ArrayList<>();
        if (request != null && request.getSubjects() != null) {
            for (AddSubjectRequest.SubjectEntry subject : request.getSubjects()) {
                if (subject == null) {
                    continue;
                }
                items.add(AddNodeItem.builder()
                        .sourceId(subject.getSubjectId())
                        .nodeName(subject.getSubjectName())
                        .analysisType(subject.getAnalysisType())
                        .build());
            }
        }
        return AddNodesCommand.builder()
                .nodeType(NodeType.SUBJECT)
                .parentId(request == null ? null : request.getParentId())
                .items(items)
                .build();
    }

    /**
     * Same shape as the subject conversion, but each item carries the dashboard's entry id and
     * uses the report id as its source id.
     */
    private AddNodesCommand toAddDashboardCommand(AddDashboardRequest request) {
        List<AddNodeItem> items = new ArrayList<>();
        if (request != null && request.getEntries() != null) {
            for (AddDashboardRequest.DashboardEntry entry : request.getEntries()) {
                if (entry == null) {
                    continue;
                }
                items.add(AddNodeItem.builder()
                        .entryId(entry.getEntryId())
                        .sourceId(entry.getReportId())
                        .nodeName(entry.getReportName())
                        .build());
            }
        }
        return AddNodesCommand.builder()
                .nodeType(NodeType.DASHBOARD)
                .parentId(request == null ? null : request.getParentId())
                .items(items)
                .build();
    }

    /**
     * A set, so repeated subject ids in one request collapse into one key; null entries are
     * skipped.
     */
    private Set<String> collectSubjectRequestKeys(AddSubjectRequest request) {
        Set<String> keys = new HashSet<>();
        if (request == null || request.getSubjects() == null) {
            return keys;
        }
        for (AddSubjectRequest.SubjectEntry subject : request.getSubjects()) {
            if (subject == null) {
                continue;
            }
            keys.add(DataCenterAuditHelper.buildNodeKey(subject.getSubjectId(), null));
        }
        return keys;
    }

    /**
     * Key pairs match those built from stored nodes in collectNodeKeys, so the request and the
     * snapshot can be compared directly.
     */
    private Set<String> collectDashboardRequestKeys(AddDashboardRequest request) {
        Set<String> keys = new HashSet<>();
        if (request == null || request.getEntries() == null) {
            return keys;
        }
        for (AddDashboardRequest.DashboardEntry entry : request.getEntries()) {
            if (entry == null) {
                continue;
            }
            keys.add(DataCenterAuditHelper.buildNodeKey(entry.getReportId(), entry.getEntryId()));
        }
        return keys;
    }

    /**
     * Builds the same kind of key from each stored node's source id and entry id; duplicate keys
     * collapse in the resulting set.
     */
    private Set<String> collectNodeKeys(NodeType nodeType, UserAuthority auth) {
        return getExactTypeNodes(nodeType, auth).stream()
                .map(node -> DataCenterAuditHelper.buildNodeKey(node.getSourceId(), node.getEntryId()))
                .collect(Collectors.toSet());
    }

    /**
     * getByType results are filtered again, dropping null beans and any bean whose nodeType string
     * is not exactly the enum name, so only nodes of exactly this type are used for audit
     * comparison.
     */
    private List<DataCenterNodeBean> getExactTypeNodes(NodeType nodeType, UserAuthority auth) {
        return dataCenterService.getByType(nodeType, auth).stream()
                .filter(node -> node != null && StringUtils.equals(node.getNodeType(), nodeType.name()))
                .collect(Collectors.toList());
    }
}
