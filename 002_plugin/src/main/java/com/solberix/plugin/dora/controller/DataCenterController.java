/*
 * Serves the HTTP endpoints under /dora/datacenter that read and change the data center node tree,
 * the semantic and field settings of BI catalog tables and metric sets, and Excel attachments
 * registered as datasources. Most handlers build a UserAuthority from the servlet request, parse
 * the scope string, call one service and run that work through the shared exception handler with a
 * failure message. The create, delete and rename endpoints run the service call inside the audit
 * log service. They prepare an audit command or an empty command list beforehand, and the callback
 * fills in ids, names or the modified flag once the change is done. Metric set endpoints first
 * check whether their optional services or the metric set condition are present, and answer with
 * the METRIC_SET_CAPABILITY_UNAVAILABLE error code when they are not.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.burger.api.bean.configuration.table.BusinessTableBean;
import com.solberix.burger.api.request.configuration.table.TableNamesRequestBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineTableService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.BiCatalogTableConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceStatus;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.audit.DataCenterAuditHelper;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditCommandFactory;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditLogService;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterNodeStatusService;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datacenter.ExcelUploadService;
import com.solberix.plugin.dora.agent.service.datacenter.MetricSetCatalogTreeService;
import com.solberix.plugin.dora.agent.service.datacenter.MetricSetSemanticConfigService;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.BiCatalogSemanticConfigService;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodesCommand;
import com.solberix.plugin.dora.agent.service.datacenter.command.DeleteNodeCommand;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.agent.service.dto.DatasourceDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.DataCenterNodeDTO;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.controller.dto.datacenter.MetricSetCatalogNodeDTO;
import com.solberix.plugin.dora.controller.request.datacenter.AddBiCatalogTableRequest;
import com.solberix.plugin.dora.controller.request.datacenter.AddDashboardRequest;
import com.solberix.plugin.dora.controller.request.datacenter.AddDirectoryRequest;
import com.solberix.plugin.dora.controller.request.datacenter.AddMetricSetRequest;
import com.solberix.plugin.dora.controller.request.datacenter.AddSubjectRequest;
import com.solberix.plugin.dora.controller.request.datacenter.DeleteNodesRequest;
import com.solberix.plugin.dora.controller.request.datacenter.ExcelUploadRequest;
import com.solberix.plugin.dora.controller.request.datacenter.MetricSetSemanticImportRequest;
import com.solberix.plugin.dora.controller.request.datacenter.MoveNodeRequest;
import com.solberix.plugin.dora.controller.request.datacenter.RenameNodeRequest;
import com.solberix.plugin.dora.controller.request.datacenter.SaveBiCatalogFieldConfigRequest;
import com.solberix.plugin.dora.controller.request.datacenter.SaveBiCatalogSemanticConfigRequest;
import com.solberix.plugin.dora.controller.request.datacenter.SaveMetricSetFieldConfigRequest;
import com.solberix.plugin.dora.controller.request.datacenter.SaveMetricSetSemanticConfigRequest;
import com.solberix.service.StableManager;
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

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * DataCenter Tree Controller
 *
 * Provides tree structure APIs for the data center:
 *   - Query nodes by parent ID
 *   - Query nodes by type
 *   - Query the full tree in one call
 *
 */
@RestController
@RequestMapping("/dora/datacenter")
@DoraPermission(DoraPermissionCode.DATA_MANAGE_READ)
public class DataCenterController {

    /**
     * Upper bound on attachment ids per upload call; uploadExcelFiles rejects 11 ids and accepts
     * 10.
     */
    private static final int MAX_FILE_COUNT = 10;
    /**
     * Error code returned by every metric set endpoint when its optional service is null or
     * MetricSetCondition reports the capability as unavailable.
     */
    private static final String METRIC_SET_CAPABILITY_UNAVAILABLE = "METRIC_SET_CAPABILITY_UNAVAILABLE";

    /**
     * Set only through the constructors, so a caller of the package-private constructor can supply
     * its own service while the remaining services are still looked up from ConversationContext.
     */
    private final DataCenterService dataCenterService;

    /**
     * These services are fetched from ConversationContext once, when the controller instance is
     * created, and are then shared by all requests this instance handles.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ExcelUploadService excelUploadService = ConversationContext.getBean(ExcelUploadService.class);
    /**
     * Looked up with getBeanIfPresent, so this field and metricSetSemanticConfigService may be
     * null; every endpoint that uses one of them checks for null first and returns the unavailable
     * error instead of calling it.
     */
    private final MetricSetCatalogTreeService metricSetCatalogTreeService =
            ConversationContext.getBeanIfPresent(MetricSetCatalogTreeService.class);
    private final MetricSetSemanticConfigService metricSetSemanticConfigService =
            ConversationContext.getBeanIfPresent(MetricSetSemanticConfigService.class);
    private final BiCatalogSemanticConfigService biCatalogSemanticConfigService =
            ConversationContext.getBean(BiCatalogSemanticConfigService.class);
    private final DataCenterNodeStatusService dataCenterNodeStatusService =
            ConversationContext.getBean(DataCenterNodeStatusService.class);
    private final DatasourceService datasourceService = ConversationContext.getBean(DatasourceService.class);
    private final DoraAuditLogService auditLogService = ConversationContext.getBean(DoraAuditLogService.class);

    /**
     * No-argument constructor used by the web framework; it resolves the DataCenterService from
     * ConversationContext and delegates to the package-private constructor.
     */
    public DataCenterController() {
        this(ConversationContext.getBean(DataCenterService.class));
    }

    /**
     * Package-private constructor that receives the tree service directly; the field initializers
     * above still run for the other services.
     */
    DataCenterController(DataCenterService dataCenterService) {
        this.dataCenterService = dataCenterService;
    }

    /**
     * Get child nodes by parent ID.
     */
    @GetMapping("/nodes")
    public List<DataCenterNodeDTO> getNodes(
            @RequestParam(required = false) String parentId,
            @RequestParam(required = false, defaultValue = "PUBLIC") String scope,
            HttpServletRequest httpReq) {
        // The scope is parsed before the exception handler starts, so anything the parser throws
        // leaves the method directly instead of being turned into a handled failure. The default
        // request value is PUBLIC.
        DoraResourceScope resourceScope = resolveScope(scope);
        return aiExceptionHandler.handleException(
                () -> {
                    // The authority is built inside the lambda, so a failure while constructing it
                    // is reported through the handler together with the parent id in the message.
                    UserAuthority userAuthority = buildUserAuthority(httpReq);
                    // The same authority is passed to the tree query and to the DTO conversion, so
                    // the status information added during conversion is computed for the same user
                    // whose children were listed.
                    return dataCenterNodeStatusService.toDTOs(
                            dataCenterService.getChildren(parentId, userAuthority, resourceScope),
                            userAuthority);
                },
                "get tree node under " + parentId + " failed.");
    }

    /**
     * Get all nodes of a given type.
     */
    @GetMapping("/nodes/type")
    public List<DataCenterNodeDTO> getNodesUnderType(
            @RequestParam("nodeType") String nodeType,
            @RequestParam(required = false, defaultValue = "PUBLIC") String scope,
            HttpServletRequest httpReq) {
        DoraResourceScope resourceScope = resolveScope(scope);
        return aiExceptionHandler.handleException(
                () -> {
                    UserAuthority userAuthority = buildUserAuthority(httpReq);
                    // NodeType.valueOf needs the exact enum constant name; an unknown or wrongly
                    // cased value throws IllegalArgumentException, which is raised inside the
                    // lambda and so is handled like any other failure.
                    return dataCenterNodeStatusService.toDTOs(
                            dataCenterService.getByType(NodeType.valueOf(nodeType), userAuthority, resourceScope),
                            userAuthority);
                },
                "get nodes for type " + nodeType + " failed.");
    }

    /**
     * Get the full data center tree in a single call.
     */
    @GetMapping("/nodes/tree")
    public List<DataCenterNodeDTO> getTree(
            @RequestParam(required = false, defaultValue = "PUBLIC") String scope,
            HttpServletRequest httpReq) {
        DoraResourceScope resourceScope = resolveScope(scope);
        return aiExceptionHandler.handleException(
                () -> {
                    UserAuthority userAuthority = buildUserAuthority(httpReq);
                    // Loads every node the user can see in the scope in one service call and
                    // converts the whole list at once, instead of walking the tree level by level
                    // through getNodes.
                    return dataCenterNodeStatusService.toDTOs(dataCenterService.getAll(userAuthority, resourceScope), userAuthority);
                },
                "get datacenter node tree failed.");
    }

    @DoraPermission(DoraPermissionCode.AGENT_USE_READ)
    @GetMapping("/metric-sets/tree")
    public Response getMetricSetCatalogTree(HttpServletRequest httpReq) {
        // Checked before the handler runs, so a missing catalog tree service produces the error
        // response directly and no authority is built.
        if (metricSetCatalogTreeService == null) {
            return Response.error(METRIC_SET_CAPABILITY_UNAVAILABLE, "MetricSet capability is unavailable");
        }
        return aiExceptionHandler.handleException(() -> {
            // The selectable tree returned by the service is wrapped into a single root DTO and
            // returned inside a Response, unlike the node endpoints above, which return DTO lists
            // directly.
            MetricSetCatalogNodeDTO metricSetCatalogNodeDTO = MetricSetCatalogNodeDTO.fromBean(
                    metricSetCatalogTreeService.getSelectableMetricSetTree(buildUserAuthority(httpReq)));
            return Response.ok(metricSetCatalogNodeDTO);
        }, "get metric set catalog tree failed.");
    }

    @DoraPermission(DoraPermissionCode.AGENT_USE_READ)
    @GetMapping("/metric-sets/available")
    public Response isMetricSetAvailable() {
        // Reports the same MetricSetCondition flag that addMetricSetNodes checks before adding
        // nodes; it does not look at whether the optional service fields are null.
        return Response.ok(MetricSetCondition.isAvailable());
    }

    @GetMapping("/bi/catalog/table/semantic")
    public Response getBiCatalogSemanticConfig(
            @RequestParam String nodeId,
            HttpServletRequest httpReq) {
        // Returns whatever the BI catalog service produces for the node, evaluated for the calling
        // user; the service is a required bean here, so no availability check is done.
        return aiExceptionHandler.handleException(() -> Response.ok(
                biCatalogSemanticConfigService.getConfig(nodeId, buildUserAuthority(httpReq))),
                "get BI catalog semantic config failed.");
    }

    @PostMapping("/bi/catalog/table/semantic")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response saveBiCatalogSemanticConfig(
            @RequestBody SaveBiCatalogSemanticConfigRequest request,
            HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            // A missing body is turned into IllegalArgumentException inside the lambda so that it
            // passes through the handler rather than failing when a getter is called.
            if (request == null) {
                throw new IllegalArgumentException("BI catalog semantic config is required");
            }
            biCatalogSemanticConfigService.saveConfig(
                    request.getNodeId(),
                    request.getTableAliasesList(),
                    buildUserAuthority(httpReq));
            return Response.success();
        }, "save BI catalog semantic config failed.");
    }

    @PostMapping("/bi/catalog/table/field/config")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response saveBiCatalogFieldConfig(
            @RequestBody SaveBiCatalogFieldConfigRequest request,
            HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("BI catalog field config is required");
            }
            // Uses the same BI catalog service as the semantic save but writes the request's field
            // configuration for the node instead of the table alias list.
            biCatalogSemanticConfigService.saveFieldConfig(
                    request.getNodeId(),
                    request.getFieldConfig(),
                    buildUserAuthority(httpReq));
            return Response.success();
        }, "save BI catalog field config failed.");
    }

    @GetMapping("/metric/set/semantic")
    public Response getMetricSetSemanticConfig(
            @RequestParam String metricSetId,
            HttpServletRequest httpReq) {
        // Each metric set endpoint repeats this null check because the semantic config service is
        // optional; without it the calls below would fail with a NullPointerException.
        if (metricSetSemanticConfigService == null) {
            return Response.error(METRIC_SET_CAPABILITY_UNAVAILABLE, "MetricSet capability is unavailable");
        }
        return aiExceptionHandler.handleException(() -> Response.ok(
                metricSetSemanticConfigService.getConfig(metricSetId, buildUserAuthority(httpReq))),
                "get metric set semantic config failed.");
    }

    @PostMapping("/metric/set/semantic")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response saveMetricSetSemanticConfig(
            @RequestBody SaveMetricSetSemanticConfigRequest request,
            HttpServletRequest httpReq) {
        if (metricSetSemanticConfigService == null) {
            return Response.error(METRIC_SET_CAPABILITY_UNAVAILABLE, "MetricSet capability is unavailable");
        }
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("MetricSet semantic config is required");
            }
            metricSetSemanticConfigService.saveConfig(
                    request.getMetricSetId(),
                    request.getTableAliasesList(),
                    buildUserAuthority(httpReq));
            return Response.success();
        }, "save metric set semantic config failed.");
    }

    @GetMapping("/metric/set/semantic/export")
    public Response exportMetricSetSemanticAliases(@RequestParam String metricSetId,
                                                   HttpServletRequest httpReq,
                                                   HttpServletResponse response) {
        if (metricSetSemanticConfigService == null) {
            return Response.error(METRIC_SET_CAPABILITY_UNAVAILABLE, "MetricSet capability is unavailable");
        }
        return aiExceptionHandler.handleException(() -> {
            try {
                // URLEncoder uses form encoding, which turns a space into a plus sign; replacing
                // plus with %20 gives the percent encoding that the filename* header parameter
                // expects. For example, an id of "q1 data" becomes "q1%20data.xlsx".
                String fileName = URLEncoder.encode(metricSetId + ".xlsx", StandardCharsets.UTF_8.name())
                        .replaceAll("\\+", "%20");
                // Content type, encoding and the attachment header are set before the output
                // stream is handed to the service, because headers cannot be changed once the
                // service starts writing the body.
                response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName);
                // The service writes the workbook straight into the servlet response stream; the
                // Response returned afterwards is the method's return value, separate from the
                // bytes already written.
                metricSetSemanticConfigService.exportAliases(
                        metricSetId,
                        response.getOutputStream(),
                        buildUserAuthority(httpReq));
            } catch (IOException e) {
                // IOException from the encoder or from the stream is wrapped in an unchecked
                // exception so that it leaves the lambda and reaches the exception handler with
                // its cause kept.
                throw new RuntimeException("Export MetricSet aliases failed", e);
            }
            return Response.success();
        }, "export metric set semantic aliases failed.");
    }

    @PostMapping("/metric/set/semantic/import")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response importMetricSetSemanticAliases(
            @RequestBody MetricSetSemanticImportRequest request,
            HttpServletRequest httpReq) {
        if (metricSetSemanticConfigService == null) {
            return Response.error(METRIC_SET_CAPABILITY_UNAVAILABLE, "MetricSet capability is unavailable");
        }
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("MetricSet semantic import request is required");
            }
            // Import works from an attachment id that is already stored, not from uploaded bytes
            // in this request; the service resolves the attachment and applies its aliases to the
            // metric set.
            metricSetSemanticConfigService.importAliases(
                    request.getMetricSetId(),
                    request.getAttachmentId(),
                    buildUserAuthority(httpReq));
            return Response.success();
        }, "import metric set semantic aliases failed.");
    }

    @GetMapping("/metric/set/field/config")
    public Response getMetricSetFieldConfigs(
            @RequestParam String metricSetId,
            HttpServletRequest httpReq) {
        if (metricSetSemanticConfigService == null) {
            return Response.error(METRIC_SET_CAPABILITY_UNAVAILABLE, "MetricSet capability is unavailable");
        }
        return aiExceptionHandler.handleException(() -> Response.ok(
                metricSetSemanticConfigService.getFieldConfigs(metricSetId, buildUserAuthority(httpReq))),
                "get metric set field config failed.");
    }

    @PostMapping("/metric/set/field/config")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public Response saveMetricSetFieldConfig(
            @RequestBody SaveMetricSetFieldConfigRequest request,
            HttpServletRequest httpReq) {
        if (metricSetSemanticConfigService == null) {
            return Response.error(METRIC_SET_CAPABILITY_UNAVAILABLE, "MetricSet capability is unavailable");
        }
        return aiExceptionHandler.handleException(() -> {
            if (request == null) {
                throw new IllegalArgumentException("MetricSet field config is required");
            }
            metricSetSemanticConfigService.saveFieldConfig(
                    request.getMetricSetId(),
                    request.getFieldConfig(),
                    buildUserAuthority(httpReq));
            return Response.success();
        }, "save metric set field config failed.");
    }

    @PostMapping("/add/subject")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_CREATE)
    public void addSubjectNodes(@RequestBody AddSubjectRequest request, HttpServletRequest httpReq) {
        // A null subject list is counted as zero for the log line. Null entries inside the list
        // are still counted here, but they are skipped when items and keys are built.
        int count = request.getSubjects() == null ? 0 : request.getSubjects().size();
        FineLoggerFactory.getLogger().info("[DataCenterController] Add subject nodes, count={}", count);
        // This endpoint is not wrapped in the exception handler, so any exception from building
        // the authority, parsing the scope or adding nodes leaves the method as thrown.
        UserAuthority userAuthority = buildUserAuthority(httpReq);
        DoraResourceScope scope = resolveScope(request.getScope());
        // The request keys use the subject id with a null entry id, matching the items built in
        // toAddSubjectCommand, which set no entry id.
        Set<String> requestKeys = collectSubjectRequestKeys(request);
        // Snapshot of the existing subject node keys taken before the insert; taking it after
        // addNodes would make it include the nodes this call creates.
        Set<String> beforeKeys = collectNodeKeys(NodeType.SUBJECT, userAuthority, scope);
        // The list starts empty and is passed by reference to recordBatch; the callback appends
        // audit commands to this same list after the insert, so the audit service records what the
        // callback added.
        List<AuditCommand> commands = new ArrayList<>();
        auditLogService.recordBatch(commands, () -> {
            dataCenterService.addNodes(toAddSubjectCommand(request), userAuthority);
            // After the insert, the helper receives the current subject nodes together with the
            // requested keys and the earlier snapshot, and appends create commands to the shared
            // list.
            DataCenterAuditHelper.appendNewNodeCreateCommands(commands, NodeType.SUBJECT,
                    getExactTypeNodes(NodeType.SUBJECT, userAuthority, scope),
                    requestKeys,
                    beforeKeys,
                    userAuthority,
                    httpReq);
            return null;
        });
    }

    @PostMapping("/add/dashboards")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_CREATE)
    public Response addDashboardNodes(@RequestBody AddDashboardRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            // Same flow as addSubjectNodes but run inside the exception handler, so a failure
            // produces a handled response instead of escaping the method.
            int count = request.getEntries() == null ? 0 : request.getEntries().size();
            FineLoggerFactory.getLogger().info("[DataCenterController] Add dashboard nodes, entryCount={}", count);
            UserAuthority userAuthority = buildUserAuthority(httpReq);
            DoraResourceScope scope = resolveScope(request.getScope());
            // Dashboard keys combine the report id with the entry id, because the dashboard items
            // carry both values, unlike subjects and metric sets.
            Set<String> requestKeys = collectDashboardRequestKeys(request);
            Set<String> beforeKeys = collectNodeKeys(NodeType.DASHBOARD, userAuthority, scope);
            List<AuditCommand> commands = new ArrayList<>();
            auditLogService.recordBatch(commands, () -> {
                dataCenterService.addNodes(toAddDashboardCommand(request), userAuthority);
                DataCenterAuditHelper.appendNewNodeCreateCommands(commands, NodeType.DASHBOARD,
                        getExactTypeNodes(NodeType.DASHBOARD, userAuthority, scope),
                        requestKeys,
                        beforeKeys,
                        userAuthority,
                        httpReq);
                return null;
            });
            return Response.success();
        }, "add dashboard nodes failed.");
    }

    @PostMapping("/add/bi/catalog/tables")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_CREATE)
    public Response addBiCatalogTableNodes(@RequestBody AddBiCatalogTableRequest request,
                                           HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(() -> {
            // Validation runs first, so an empty table list, a null entry, a blank name or an
            // unsupported engine fails before any authority is built or any datasource is saved.
            validateBiCatalogTableRequest(request);
            UserAuthority userAuthority = buildUserAuthority(httpReq);
            // Table visibility is checked against the original user authority that
            // UserAuthorityUtil derives from the built one, not against the built authority
            // itself.
            checkBiCatalogTableViewPermission(request.getTables(),
                    UserAuthorityUtil.getOriginalUserAuthority(userAuthority));
            DoraResourceScope scope = resolveScope(request.getScope());
            // Only PUBLIC is accepted; the check comes before saveBiCatalogTableDatasources, so a
            // rejected scope leaves no datasource records behind.
            if (scope != DoraResourceScope.PUBLIC) {
                throw new IllegalArgumentException("BI catalog tables can only be added to public data");
            }
            // Datasources are created or reused before the snapshot and outside the audit batch;
            // only the node creation below is recorded in the audit.
            List<AddNodeItem> items = saveBiCatalogTableDatasources(request, scope, userAuthority);
            Set<String> beforeKeys = collectNodeKeys(NodeType.BI_CATALOG_TABLE, userAuthority, scope);
            // Request keys are built from the saved items instead of the raw request, so duplicate
            // tables collapsed during saving yield one key, and the source id in each key is the
            // derived datasource id.
            Set<String> requestKeys = items.stream()
                    .map(item -> DataCenterAuditHelper.buildNodeKey(item.getSourceId(), item.getEntryId()))
                    .collect(Collectors.toSet());
            List<AuditCommand> commands = new ArrayList<>();
            auditLogService.recordBatch(commands, () -> {
                // The command is built inline because the items already exist; the parent id comes
                // from the request, and the scope is always PUBLIC at this point.
                dataCenterService.addNodes(AddNodesCommand.builder()
                        .nodeType(NodeType.BI_CATALOG_TABLE)
                        .parentId(request.getParentId())
                        .scope(scope)
                        .items(items)
                        .build(), userAuthority);
                DataCenterAuditHelper.appendNewNodeCreateCommands(commands, NodeType.BI_CATALOG_TABLE,
                        getExactTypeNodes(NodeType.BI_CATALOG_TABLE, userAuthority, scope),
                        requestKeys,
                        beforeKeys,
                        userAuthority,
                        httpReq);
                return null;
            });
            return Response.success();
        }, "add BI catalog table nodes failed.");
    }

    @PostMapping("/add/metric-sets")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_CREATE)
    public Response addMetricSetNodes(@RequestBody AddMetricSetRequest request, HttpServletRequest httpReq) {
        // The gate here is MetricSetCondition rather than a null check on a service field, since
        // adding metric set nodes goes through the data center service.
        if (!MetricSetCondition.isAvailable()) {
            return Response.error(METRIC_SET_CAPABILITY_UNAVAILABLE, "MetricSet capability is unavailable");
        }
        return aiExceptionHandler.handleException(() -> {
            // resolveEntries is called more than once in this flow: here, in
            // collectMetricSetRequestKeys and in toAddMetricSetCommand, and each call is
            // null-checked separately.
            int count = request.resolveEntries() == null ? 0 : request.resolveEntries().size();
            FineLoggerFactory.getLogger().info("[DataCenterController] Add metric set nodes, count={}", count);
            UserAuthority userAuthority = buildUserAuthority(httpReq);
            DoraResourceScope scope = resolveScope(request.getScope());
            Set<String> requestKeys = collectMetricSetRequestKeys(request);
            Set<String> beforeKeys = collectNodeKeys(NodeType.METRIC_SET, userAuthority, scope);
            List<AuditCommand> commands = new ArrayList<>();
            auditLogService.recordBatch(commands, () -> {
                dataCenterService.addNodes(toAddMetricSetCommand(request), userAuthority);
                DataCenterAuditHelper.appendNewNodeCreateCommands(commands, NodeType.METRIC_SET,
                        getExactTypeNodes(NodeType.METRIC_SET, userAuthority, scope),
                        requestKeys,
                        beforeKeys,
                        userAuthority,
                        httpReq);
                return null;
            });
            return Response.success();
        }, "add metric set nodes failed.");
    }

    @PostMapping("/delete/node")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_DELETE)
    public void deleteNode(@RequestBody DeleteNodesRequest request, HttpServletRequest httpReq) {
        FineLoggerFactory.getLogger().info("[DataCenterController] Delete data center node, node id {}", request.getId());

        UserAuthority userAuthority = buildUserAuthority(httpReq);
        // NodeType.valueOf runs before any audit command exists, so an unknown type throws
        // directly and nothing is recorded.
        NodeType nodeType = NodeType.valueOf(request.getNodeType());
        // The node is read before deletion because its name cannot be looked up once it is gone; a
        // null result leaves the audit object name null.
        DataCenterNodeBean existing = dataCenterService.getById(request.getId());
        AuditCommand command = DoraAuditCommandFactory.of(userAuthority, "DATA",
                DataCenterAuditHelper.toAuditObjectType(nodeType),
                request.getId(),
                existing == null ? null : existing.getNodeName(),
                "DELETE",
                httpReq);
        auditLogService.record(command, () -> {
            dataCenterService.deleteNode(new DeleteNodeCommand(request.getId(),
                    nodeType), userAuthority);
            // Runs only after deleteNode returns, and marks the audit entry as a modification only
            // when the node existed before the call.
            command.setModified(existing != null);
            return null;
        });
    }


    @PostMapping("/add/directory")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_CREATE)
    public DataCenterNodeDTO addDirectory(@RequestBody AddDirectoryRequest request, HttpServletRequest httpReq) {
        return aiExceptionHandler.handleException(
                () -> {
                    UserAuthority userAuthority = buildUserAuthority(httpReq);
                    FineLoggerFactory.getLogger().info(
                            "[DataCenterController] Add directory, parentId={}", request.getParentId());
                    // The command starts with a null object id because the directory does not
                    // exist until the service call inside the callback creates it.
                    AuditCommand command = DoraAuditCommandFactory.of(userAuthority, "DATA",
                            DataCenterAuditHelper.toAuditObjectType(NodeType.DIRECTORY),
                            null,
                            request.getName(),
                            "CREATE",
                            httpReq);
                    return auditLogService.record(command, () -> {
                        DataCenterNodeBean bean = dataCenterService.addDirectory(
                                request.getName(), request.getParentId(), resolveScope(request.getScope()), userAuthority);
                        // The id and stored name are copied from the bean the service returns, so
                        // the audit records the name as saved rather than the raw request name.
                        command.setObjectId(bean.getId());
                        command.setObjectName(bean.getNodeName());
                        command.setModified(true);
                        return DataCenterNodeDTO.fromBean(bean);
                    });
                },
                "add directory" + request.getName() + " under " + request.getParentId() + " failed.");
    }

    @PostMapping("/rename/node")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public void renameNode(@RequestBody RenameNodeRequest request, HttpServletRequest httpReq){
        FineLoggerFactory.getLogger().info("[DataCenterController] Rename directory, id={}", request.getId());
        UserAuthority userAuthority = buildUserAuthority(httpReq);
        String id = request.getId();
        String newName = request.getNewName();
        DataCenterNodeBean existing = dataCenterService.getById(id);
        // When the node is not found, the audit object type falls back to DIRECTORY so that a
        // command can still be built.
        NodeType nodeType = existing == null ? NodeType.DIRECTORY : NodeType.valueOf(existing.getNodeType());
        AuditCommand command = DoraAuditCommandFactory.of(userAuthority, "DATA",
                DataCenterAuditHelper.toAuditObjectType(nodeType),
                id,
                newName == null ? null : newName.trim(),
                "UPDATE",
                httpReq);
        auditLogService.record(command, () -> {
            dataCenterService.renameNode(id, newName, userAuthority);
            // Modified is true only when the node existed and its old name differs from the
            // trimmed new name; renaming "Sales" to " Sales " gives false, and renaming it to
            // "Revenue" gives true.
            command.setModified(existing != null
                    && !StringUtils.equals(existing.getNodeName(), newName == null ? null : newName.trim()));
            return null;
        });
    }

    @PostMapping("/move/node")
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_EDIT)
    public void moveNode(@RequestBody MoveNodeRequest request, HttpServletRequest httpReq){
        FineLoggerFactory.getLogger().info("[DataCenterController] Rename directory, id={}", request.getId());
        // The move goes straight to the service, with no audit command and no exception handler
        // around it, so failures leave the method as thrown.
        dataCenterService.moveNode(request.getId(), request.getNewParentId(), buildUserAuthority(httpReq));
    }

    /**
     * Register multiple Excel attachments as datasources.
     */
    @DoraPermission(DoraPermissionCode.DATA_MANAGE_CREATE)
    @PostMapping("/upload")
    public Response uploadExcelFiles(@RequestBody ExcelUploadRequest request, HttpServletRequest httpReq) {
        UserAuthority userAuthority = buildUserAuthority(httpReq);

        // Both limits are checked before the exception handler and the audit batch start, so
        // rejected requests return error responses with an empty code and create no audit entries.
        if (CollectionUtils.isEmpty(request.getAttachmentIds())) {
            return Response.error("", "attachmentIds cannot be empty");
        }

        if (request.getAttachmentIds().size() > MAX_FILE_COUNT) {
            return Response.error("", "File count exceeds maximum limit of " + MAX_FILE_COUNT);
        }

        // The user id is logged only when an authority exists; buildUserAuthority returns null
        // when there is no servlet request.
        FineLoggerFactory.getLogger().info("[DataCenterController] Register excel attachments, count={}, userId={}",
                request.getAttachmentIds().size(),
                userAuthority != null ? userAuthority.getUserId() : null);

        List<AuditCommand> commands = new ArrayList<>();
        return aiExceptionHandler.handleException(
                () -> auditLogService.recordBatch(commands, () -> {
                    List<DatasourceDTO> result = excelUploadService.registerFromAttachments(request.getAttachmentIds(),
                            request.getParentId(),
                            resolveScope(request.getScope()),
                            userAuthority);
                    // Audit commands are derived from the DatasourceDTO list the service returns,
                    // so only datasources that were actually registered produce create entries.
                    DataCenterAuditHelper.appendDatasourceCreateCommands(commands, result, userAuthority, httpReq);
                    return Response.ok(result);
                }),
                "register excel attachments failed.");
    }

    /**
     * Returns null for a null request instead of throwing; otherwise UserAuthorityUtil reads the
     * user from the request. It is protected, so a subclass can supply a different authority.
     */
    protected UserAuthority buildUserAuthority(HttpServletRequest httpReq) {
        if (httpReq == null) {
            return null;
        }
        return UserAuthorityUtil.constructUser(httpReq);
    }

    /**
     * Converts subject entries into add-node items, skipping null entries, and treats a null list
     * as empty, so the command can carry zero items.
     */
    private AddNodesCommand toAddSubjectCommand(AddSubjectRequest request) {
        List<AddNodeItem> items = new ArrayList<>();
        if (request.getSubjects() != null) {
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
                .parentId(request.getParentId())
                .scope(resolveScope(request.getScope()))
                .items(items)
                .build();
    }

    /**
     * Each dashboard item carries the entry id, the report id as source id and the report name as
     * node name, which matches the key built in collectDashboardRequestKeys.
     */
    private AddNodesCommand toAddDashboardCommand(AddDashboardRequest request) {
        List<AddNodeItem> items = new ArrayList<>();
        if (request.getEntries() != null) {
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
                .parentId(request.getParentId())
                .scope(resolveScope(request.getScope()))
                .items(items)
                .build();
    }

    /**
     * Metric set items carry only the metric set id as source id and its name, with no entry id or
     * analysis type.
     */
    private AddNodesCommand toAddMetricSetCommand(AddMetricSetRequest request) {
        List<AddNodeItem> items = new ArrayList<>();
        if (request.resolveEntries() != null) {
            for (AddMetricSetRequest.MetricSetEntry entry : request.resolveEntries()) {
                if (entry == null) {
                    continue;
                }
                items.add(AddNodeItem.builder()
                        .sourceId(entry.getMetricSetId())
                        .nodeName(entry.getMetricSetName())
                        .build());
            }
        }
        return AddNodesCommand.builder()
                .nodeType(NodeType.METRIC_SET)
                .parentId(request.getParentId())
                .scope(resolveScope(request.getScope()))
                .items(items)
                .build();
    }

    /**
     * Returns one add-node item per distinct derived datasource id. A datasource record is written
     * only when none exists with that id, so repeated adds of the same table reuse the stored
     * record and its original config.
     */
    private List<AddNodeItem> saveBiCatalogTableDatasources(AddBiCatalogTableRequest request,
                                                            DoraResourceScope scope,
                                                            UserAuthority userAuthority) {
        List<AddNodeItem> items = new ArrayList<>();
        Set<String> datasourceIds = new HashSet<>();
        for (AddBiCatalogTableRequest.BiCatalogTableEntry table : request.getTables()) {
            String datasourceId = buildBiCatalogDatasourceId(table, scope, userAuthority);
            // Set.add returns false for an id that was already seen, so two entries with the same
            // table name and engine in one request produce a single item.
            if (!datasourceIds.add(datasourceId)) {
                continue;
            }
            // The display name prefers the transfer name and falls back to the table name when the
            // transfer name is blank.
            String datasourceName = StringUtils.isNotBlank(table.getTransferName())
                    ? table.getTransferName()
                    : table.getTableName();
            if (datasourceService.getDatasourceById(datasourceId) == null) {
                datasourceService.saveDatasource(DatasourceBean.builder()
                        .id(datasourceId)
                        .name(datasourceName)
                        .type(DatasourceType.BI_CATALOG_TABLE)
                        .status(DatasourceStatus.ACTIVE)
                        .createdBy(userAuthority.getUserId())
                        .config(BiCatalogTableConfig.builder()
                                .tableName(table.getTableName())
                                .transferName(table.getTransferName())
                                .tableType(table.getTableType())
                                .engineType(table.getEngineType())
                                .packageId(table.getPackageId())
                                .folderId(table.getFolderId())
                                .parentId(table.getParentId())
                                .connectionName(table.getConnectionName())
                                .dbTableName(table.getDbTableName())
                                .extractDataSetting(table.getExtractDataSetting())
                                .configUpdateTime(table.getConfigUpdateTime())
                                .build())
                        .build());
            }
            // The source id is the derived datasource id and the entry id is the table name; these
            // two values form the audit node key in addBiCatalogTableNodes.
            items.add(AddNodeItem.builder()
                    .sourceId(datasourceId)
                    .entryId(table.getTableName())
                    .nodeName(datasourceName)
                    .analysisType(table.getTableType())
                    .build());
        }
        return items;
    }

    /**
     * Derives a deterministic id, so the same table, engine and scope always map to the same
     * datasource. With PUBLIC, table "sales" and engine "direct", the key is
     * "BI_CATALOG_TABLE:PUBLIC:sales:direct"; with SELF and user id "u1", it becomes
     * "BI_CATALOG_TABLE:SELF:u1:sales:direct".
     */
    private String buildBiCatalogDatasourceId(AddBiCatalogTableRequest.BiCatalogTableEntry table,
                                              DoraResourceScope scope,
                                              UserAuthority userAuthority) {
        // For SELF scope the owner's user id is inserted into the key, so different users get
        // different ids for the same table; for any other scope nothing is added. The SELF branch
        // requires a non-null authority.
        String ownerId = scope == DoraResourceScope.SELF ? ":" + userAuthority.getUserId() : "";
        String key = "BI_CATALOG_TABLE:" + scope.name() + ownerId + ":" + table.getTableName()
                + ":" + table.getEngineType();
        // UUID.nameUUIDFromBytes gives a name-based (type 3) UUID, so equal key strings always
        // yield the same id string.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * A null request or an empty table list is rejected before the per-table checks run.
     */
    private void validateBiCatalogTableRequest(AddBiCatalogTableRequest request) {
        if (request == null || CollectionUtils.isEmpty(request.getTables())) {
            throw new IllegalArgumentException("BI catalog tables cannot be empty");
        }
        request.getTables().forEach(this::validateBiCatalogTable);
    }

    /**
     * The engine type must equal "direct" or "spider" exactly, with case sensitive matching, so
     * "Direct" is rejected along with blank or null values.
     */
    private void validateBiCatalogTable(AddBiCatalogTableRequest.BiCatalogTableEntry table) {
        if (table == null || StringUtils.isBlank(table.getTableName())
                || StringUtils.isBlank(table.getEngineType())
                || !Arrays.asList("direct", "spider").contains(table.getEngineType())) {
            throw new IllegalArgumentException("Invalid BI catalog table");
        }
    }

    private static void checkBiCatalogTableViewPermission(
            List<AddBiCatalogTableRequest.BiCatalogTableEntry> tables,
            UserAuthority userAuthority) {
        // Duplicate names are removed so that each table is asked about once; containsAll below
        // works on this distinct list.
        List<String> requestedTableNames = tables.stream()
                .map(AddBiCatalogTableRequest.BiCatalogTableEntry::getTableName)
                .distinct()
                .collect(Collectors.toList());
        TableNamesRequestBean request = new TableNamesRequestBean();
        request.setTableNames(requestedTableNames);

        try {
            // The table service comes from the global StableManager context at call time, not from
            // ConversationContext.
            FineTableService fineTableService =
                    (FineTableService) StableManager.getContext().getServiceBean(FineTableService.class);
            List<BusinessTableBean> visibleTables = fineTableService.getTableBeans(request, userAuthority);
            // A null result is treated as no visible tables, so the check below fails for every
            // request, since validation guarantees at least one table name.
            Set<String> visibleTableNames = visibleTables == null
                    ? new HashSet<>()
                    : visibleTables.stream()
                    .map(BusinessTableBean::getName)
                    .collect(Collectors.toSet());
            // Every requested name must appear among the visible names; asking for "a" and "b"
            // when only "a" is visible throws SecurityException.
            if (!visibleTableNames.containsAll(requestedTableNames)) {
                throw new SecurityException("No permission to add BI catalog table");
            }
        } catch (FineEngineException e) {
            // A table engine failure during the lookup is also reported as SecurityException, so a
            // failed check blocks the add the same way a denied one does.
            throw new SecurityException("Failed to check BI catalog table permission", e);
        }
    }

    /**
     * Null entries are skipped, and a null list returns an empty set, which matches the item
     * building in toAddSubjectCommand.
     */
    private Set<String> collectSubjectRequestKeys(AddSubjectRequest request) {
        Set<String> keys = new HashSet<>();
        if (request.getSubjects() == null) {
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

    private Set<String> collectDashboardRequestKeys(AddDashboardRequest request) {
        Set<String> keys = new HashSet<>();
        if (request.getEntries() == null) {
            return keys;
        }
        for (AddDashboardRequest.DashboardEntry entry : request.getEntries()) {
            if (entry == null) {
                continue;
            }
            // Each key pairs the report id with the entry id, so the same report added under two
            // entries gives two different keys.
            keys.add(DataCenterAuditHelper.buildNodeKey(entry.getReportId(), entry.getEntryId()));
        }
        return keys;
    }

    private Set<String> collectMetricSetRequestKeys(AddMetricSetRequest request) {
        Set<String> keys = new HashSet<>();
        if (request.resolveEntries() == null) {
            return keys;
        }
        for (AddMetricSetRequest.MetricSetEntry entry : request.resolveEntries()) {
            if (entry == null) {
                continue;
            }
            // The entry id slot is null because metric set items set only a source id.
            keys.add(DataCenterAuditHelper.buildNodeKey(entry.getMetricSetId(), null));
        }
        return keys;
    }

    /**
     * Builds the key set for existing nodes of one type from each node's source id and entry id,
     * in the same form as the request keys.
     */
    private Set<String> collectNodeKeys(NodeType nodeType, UserAuthority userAuthority, DoraResourceScope scope) {
        return getExactTypeNodes(nodeType, userAuthority, scope).stream()
                .map(node -> DataCenterAuditHelper.buildNodeKey(node.getSourceId(), node.getEntryId()))
                .collect(Collectors.toSet());
    }

    /**
     * Keeps only non-null nodes whose type string equals the enum name exactly, so both the
     * snapshot and the after-insert list contain nodes of the requested type alone.
     */
    private List<DataCenterNodeBean> getExactTypeNodes(NodeType nodeType,
                                                       UserAuthority userAuthority,
                                                       DoraResourceScope scope) {
        return dataCenterService.getByType(nodeType, userAuthority, scope).stream()
                .filter(node -> node != null && StringUtils.equals(node.getNodeType(), nodeType.name()))
                .collect(Collectors.toList());
    }

    /**
     * Every scope parameter and request scope field in this controller goes through this single
     * call to DoraResourceScope.parser.
     */
    private DoraResourceScope resolveScope(String scope) {
        return DoraResourceScope.parser(scope);
    }
}
