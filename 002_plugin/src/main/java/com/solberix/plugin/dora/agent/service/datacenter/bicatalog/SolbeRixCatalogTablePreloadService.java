/*
 * Maintains one shared preloaded conversation subject built from the public BI catalog table nodes
 * of the data center. Public nodes are read from the node repository, paired with their BI catalog
 * datasources and turned into resources, which the carrier subject service materializes and the
 * schema assembler turns into a subject schema. That schema is handed to the AI schema service,
 * put into the session schema cache, and its preload subject record is saved. A full refresh
 * rebuilds the subject from scratch, while update and removal patch the persisted schema by model
 * id and fall back to a full refresh when no schema has been persisted yet. All three mutating
 * entry points do their work while holding one named lock.
 */
package com.solberix.plugin.dora.agent.service.datacenter.bicatalog;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadSubjectConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreLoadSubjectDTO;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.BiCatalogTableConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.repository.DataCenterNodeRepo;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class SolbeRixCatalogTablePreloadService implements BiCatalogTablePreloadService {
    /**
     * Lock name shared by refresh, update and removal, so these operations are serialized against
     * each other rather than interleaving their read, rebuild and publish steps.
     */
    private static final String BI_CATALOG_PRELOAD_LOCK = "dora_bi_catalog_preload_lock";

    /**
     * Collaborators are looked up from the conversation context once, when the instance is
     * constructed, so those beans must already be registered before this service is created.
     */
    private final DataCenterNodeRepo nodeRepo = ConversationContext.getBean(DataCenterNodeRepo.class);
    private final DatasourceService datasourceService = ConversationContext.getBean(DatasourceService.class);
    private final ConversationAISchemaService aiSchemaService = ConversationContext.getBean(ConversationAISchemaService.class);
    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    private final BiCatalogCarrierSubjectService carrierSubjectService = ConversationContext.getBean(BiCatalogCarrierSubjectService.class);
    private final BiCatalogStableSchemaAssembler schemaAssembler = ConversationContext.getBean(BiCatalogStableSchemaAssembler.class);
    /**
     * The managers return general types; these casts assume the SCHEMA entries hold the session
     * subject schema cache and the schema persistence, and construction fails with
     * ClassCastException otherwise.
     */
    private final SessionSubjectSchemaCache subjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
    private final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();

    /**
     * Resolves a single node into a resource, rejecting a blank id and any node that is missing,
     * not a BI catalog table or not public; every rejection, including the datasource checks in
     * toResource, surfaces as IllegalArgumentException.
     */
    @Override
    public BiCatalogTableResourceDTO getPublicResource(String nodeId) {
        if (StringUtils.isBlank(nodeId)) {
            throw new IllegalArgumentException("BI catalog nodeId is required");
        }
        DataCenterNodeBean node = nodeRepo.getById(nodeId);
        if (node == null || !StringUtils.equals(NodeType.BI_CATALOG_TABLE.name(), node.getNodeType())
                || !StringUtils.equals(DoraResourceScope.PUBLIC.name(), node.getScope())) {
            throw new IllegalArgumentException("Public BI catalog node not found: " + nodeId);
        }
        String datasourceId = requireDatasourceId(node);
        return toResource(node, datasourceService.getDatasourceById(datasourceId));
    }

    @Override
    public void refreshSchema() {
        // The unlock sits in finally so a failed refresh still releases the lock for later
        // callers.
        LockUtil.lock(BI_CATALOG_PRELOAD_LOCK);
        try {
            refreshSchemaInternal();
        } finally {
            LockUtil.unlock(BI_CATALOG_PRELOAD_LOCK);
        }
    }

    @Override
    public void updateCatalogTables(Set<String> datasourceIds) {
        // A null or empty set returns before locking, so nothing is built or published.
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return;
        }
        LockUtil.lock(BI_CATALOG_PRELOAD_LOCK);
        try {
            updateCatalogTablesInternal(datasourceIds);
        } finally {
            LockUtil.unlock(BI_CATALOG_PRELOAD_LOCK);
        }
    }

    @Override
    public void removeCatalogTables(Set<String> datasourceIds) {
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return;
        }
        LockUtil.lock(BI_CATALOG_PRELOAD_LOCK);
        try {
            removeCatalogTablesInternal(datasourceIds);
        } finally {
            LockUtil.unlock(BI_CATALOG_PRELOAD_LOCK);
        }
    }

    /**
     * Patches the persisted stable schema with freshly built models for the given datasource ids.
     * Only ids that still have a public node are rebuilt; models for ids without one stay as
     * persisted, and dropping them requires removeCatalogTables.
     */
    private void updateCatalogTablesInternal(Set<String> datasourceIds) {
        SubjectSchemaBean persistedSchema = subjectSchemaPersistence.get("DORA_BI_CATALOG_SUBJECT_ID")
                .orElse(null);
        if (persistedSchema == null) {
            FineLoggerFactory.getLogger().info("Dora BI catalog stable schema is absent, fallback to full refresh, datasourceIds={}", datasourceIds);
            // The internal variant is called because updateCatalogTables already holds the lock.
            refreshSchemaInternal();
            return;
        }
        List<BiCatalogTableResourceDTO> affectedResources = loadPublicResources(datasourceIds);
        // Empty means none of the ids matched a public node; a matched node whose datasource is
        // missing or misconfigured throws from toResource instead of reaching this branch.
        if (affectedResources.isEmpty()) {
            FineLoggerFactory.getLogger().info("Ignore updates for unavailable Dora BI catalog tables, datasourceIds={}", datasourceIds);
            return;
        }
        try {
            UserAuthority preloadAuthority = UserAuthorityUtil.constructNotDefaultAdminAuthority();
            SubjectSchemaBean changedSchema = buildSchema(affectedResources, preloadAuthority);
            SubjectSchemaBean mergedSchema = mergeWithPersistedStableSchema(persistedSchema, changedSchema);
            publishSchema(mergedSchema, preloadAuthority);
            FineLoggerFactory.getLogger().info("Update Dora BI catalog models successful, datasourceIds={}", datasourceIds);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Update Dora BI catalog models error, datasourceIds={}", datasourceIds, e);
            // Runtime exceptions propagate unchanged; checked ones are wrapped so callers only
            // ever see an unchecked failure.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new IllegalStateException("Failed to update Dora BI catalog models", e);
        }
    }

    /**
     * Rebuilds the subject from every public BI catalog node. With no public nodes the assembler's
     * empty schema is still published, replacing earlier models; one invalid node or datasource
     * aborts the whole refresh before anything is published.
     */
    private void refreshSchemaInternal() {
        try {
            UserAuthority preloadAuthority = UserAuthorityUtil.constructNotDefaultAdminAuthority();
            List<BiCatalogTableResourceDTO> resources = loadPublicResources();
            SubjectSchemaBean subjectSchemaBean = buildSchema(resources, preloadAuthority);
            publishSchema(subjectSchemaBean, preloadAuthority);
            FineLoggerFactory.getLogger().info("Refresh Dora BI catalog schema successful, tableCount={}", resources.size());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Refresh Dora BI catalog schema error", e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new IllegalStateException("Failed to refresh Dora BI catalog schema", e);
        }
    }

    private void removeCatalogTablesInternal(Set<String> datasourceIds) {
        SubjectSchemaBean persistedSchema = subjectSchemaPersistence.get("DORA_BI_CATALOG_SUBJECT_ID")
                .orElse(null);
        if (persistedSchema == null) {
            FineLoggerFactory.getLogger().info(
                    "Dora BI catalog stable schema is absent, fallback to full refresh after removal, datasourceIds={}",
                    datasourceIds);
            refreshSchemaInternal();
            return;
        }
        try {
            SubjectSchemaBean updatedSchema = persistedSchema.clone();
            // Models are matched by model id against the datasource ids, so removal only affects
            // models whose id equals a given datasource id. Null models are dropped and a null
            // model list becomes empty; for example models d1, d2, d3 with the set {d2} leave d1,
            // d3.
            List<SubjectModelSchemaBean> remainingModels = updatedSchema.getModels() == null
                    ? Collections.<SubjectModelSchemaBean>emptyList()
                    : updatedSchema.getModels().stream()
                    .filter(model -> model != null && !datasourceIds.contains(model.getModelId()))
                    .collect(Collectors.toList());
            // Id and name are reset to the fixed values used throughout this class, so the cache
            // entry written by publishSchema carries the same id the persisted schema is read
            // with.
            updatedSchema.setSubjectId("DORA_BI_CATALOG_SUBJECT_ID");
            updatedSchema.setSubjectName("BI\u6570\u636e\u76ee\u5f55");
            updatedSchema.setModels(remainingModels);
            publishSchema(updatedSchema, UserAuthorityUtil.constructNotDefaultAdminAuthority());
            FineLoggerFactory.getLogger().info("Remove Dora BI catalog models successful, datasourceIds={}", datasourceIds);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove Dora BI catalog models error, datasourceIds={}", datasourceIds, e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new IllegalStateException("Failed to remove Dora BI catalog models", e);
        }
    }

    /**
     * Builds a model map keyed by model id, first from the persisted schema and then from the
     * changed one, so changed models replace same-id entries in place and new ids are appended.
     * For example persisted a, b merged with changed b2, c gives a, b2, c; models with a blank id
     * are dropped from either side.
     */
    private SubjectSchemaBean mergeWithPersistedStableSchema(SubjectSchemaBean persistedSchema,
                                                            SubjectSchemaBean changedSchema) {
        SubjectSchemaBean mergedSchema = persistedSchema.clone();
        Map<String, SubjectModelSchemaBean> modelMap = new LinkedHashMap<>();
        if (mergedSchema.getModels() != null) {
            for (SubjectModelSchemaBean model : mergedSchema.getModels()) {
                if (model != null && StringUtils.isNotBlank(model.getModelId())) {
                    modelMap.put(model.getModelId(), model);
                }
            }
        }
        if (changedSchema != null && changedSchema.getModels() != null) {
            for (SubjectModelSchemaBean model : changedSchema.getModels()) {
                if (model != null && StringUtils.isNotBlank(model.getModelId())) {
                    modelMap.put(model.getModelId(), model);
                }
            }
        }
        mergedSchema.setSubjectId("DORA_BI_CATALOG_SUBJECT_ID");
        mergedSchema.setSubjectName("BI\u6570\u636e\u76ee\u5f55");
        mergedSchema.setModels(new ArrayList<>(modelMap.values()));
        return mergedSchema;
    }

    /**
     * The AI schema service is called first; if it throws, the session cache and the preload
     * subject repository are left untouched.
     */
    private void publishSchema(SubjectSchemaBean subjectSchemaBean, UserAuthority preloadAuthority) {
        PreLoadSubjectDTO preloadSubject = buildPreloadSubject(preloadAuthority);
        aiSchemaService.preloadSubjectSchemas(Collections.singletonList(subjectSchemaBean), Collections.singletonList(preloadSubject));
        subjectSchemaCache.putSessionCache(subjectSchemaBean.getSubjectId(), subjectSchemaBean);
        preloadSubjectRepo.save(preloadSubject.toBean());
    }

    /**
     * An empty resource list skips materialization entirely and yields the assembler's empty
     * schema.
     */
    private SubjectSchemaBean buildSchema(List<BiCatalogTableResourceDTO> resources, UserAuthority userAuthority) {
        if (resources.isEmpty()) {
            return schemaAssembler.emptySchema();
        }
        BiCatalogCarrierMaterializeResultDTO materializeResult = carrierSubjectService.materialize(resources, userAuthority);
        return schemaAssembler.assemble(resources, materializeResult);
    }

    private List<BiCatalogTableResourceDTO> loadPublicResources() {
        return loadPublicResources(null);
    }

    /**
     * A null set selects every public node; otherwise a node is kept only when its source id is in
     * the set, and null nodes are filtered out in that case.
     */
    private List<BiCatalogTableResourceDTO> loadPublicResources(Set<String> datasourceIds) {
        List<DataCenterNodeBean> nodes = nodeRepo.getByTypeAndScope(NodeType.BI_CATALOG_TABLE, DoraResourceScope.PUBLIC);
        List<DataCenterNodeBean> selectedNodes = nodes.stream()
                .filter(node -> datasourceIds == null || node != null && datasourceIds.contains(node.getSourceId()))
                .collect(Collectors.toList());
        // A null node or blank source id makes requireDatasourceId throw here, so one bad node
        // fails the whole load rather than being skipped.
        Set<String> selectedDatasourceIds = selectedNodes.stream().map(this::requireDatasourceId).collect(Collectors.toSet());
        if (selectedDatasourceIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The merge function keeps the first datasource when the service returns the same id
        // twice, instead of letting toMap throw on the duplicate key.
        Map<String, DatasourceBean> datasourceMap = datasourceService.getDatasourcesByIds(selectedDatasourceIds).stream()
                .collect(Collectors.toMap(DatasourceBean::getId, datasource -> datasource, (left, right) -> left));
        Map<String, BiCatalogTableResourceDTO> resources = new LinkedHashMap<>();
        // Nodes sharing a source id collapse into one resource: the later node's resource
        // overwrites the value, so two nodes pointing at d1 produce a single entry built from the
        // second.
        for (DataCenterNodeBean node : selectedNodes) {
            BiCatalogTableResourceDTO resource = toResource(node, datasourceMap.get(node.getSourceId()));
            resources.put(resource.getDatasourceId(), resource);
        }
        List<BiCatalogTableResourceDTO> result = new ArrayList<>(resources.values());
        // Sorting by datasource id gives the assembler the same order on every load, whatever
        // order the repository returned nodes in.
        result.sort(Comparator.comparing(BiCatalogTableResourceDTO::getDatasourceId));
        return result;
    }

    /**
     * Source id is the datasource id for BI catalog nodes, so a node without one cannot be
     * resolved.
     */
    private String requireDatasourceId(DataCenterNodeBean node) {
        if (node == null || StringUtils.isBlank(node.getSourceId())) {
            throw new IllegalArgumentException("Invalid BI catalog data center node");
        }
        return node.getSourceId();
    }

    /**
     * Requires a datasource of BI catalog table type whose config is a BiCatalogTableConfig with a
     * table name and engine type; a null datasource, another type, another config class or a blank
     * required field all throw IllegalArgumentException.
     */
    private BiCatalogTableResourceDTO toResource(DataCenterNodeBean node, DatasourceBean datasource) {
        if (datasource == null || datasource.getType() != DatasourceType.BI_CATALOG_TABLE
                || !(datasource.getConfig() instanceof BiCatalogTableConfig)) {
            throw new IllegalArgumentException("BI catalog datasource not found: " + node.getSourceId());
        }
        BiCatalogTableConfig config = (BiCatalogTableConfig) datasource.getConfig();
        if (StringUtils.isBlank(config.getTableName()) || StringUtils.isBlank(config.getEngineType())) {
            FineLoggerFactory.getLogger().error("Invalid BI catalog datasource config, datasourceId={}", datasource.getId());
            throw new IllegalArgumentException("Invalid BI catalog datasource config: " + datasource.getId());
        }
        return BiCatalogTableResourceDTO.builder()
                .nodeId(node.getId())
                .datasourceId(datasource.getId())
                .nodeName(node.getNodeName())
                .tableName(config.getTableName())
                .transferName(resolveTransferName(node, datasource, config))
                .tableType(config.getTableType())
                .engineType(config.getEngineType())
                .packageId(config.getPackageId())
                .folderId(config.getFolderId())
                .configUpdateTime(config.getConfigUpdateTime())
                .build();
    }

    /**
     * Picks the first non-blank of the configured transfer name, the node name and the datasource
     * name, else the table name, which toResource has already checked is non-blank. For example a
     * blank transfer name with node name Sales returns Sales.
     */
    private String resolveTransferName(DataCenterNodeBean node, DatasourceBean datasource, BiCatalogTableConfig config) {
        if (StringUtils.isNotBlank(config.getTransferName())) {
            return config.getTransferName();
        }
        if (StringUtils.isNotBlank(node.getNodeName())) {
            return node.getNodeName();
        }
        if (StringUtils.isNotBlank(datasource.getName())) {
            return datasource.getName();
        }
        return config.getTableName();
    }

    /**
     * Creator id comes from the preload authority and stays null when none is given; the config is
     * a fresh default object each time.
     */
    private PreLoadSubjectDTO buildPreloadSubject(UserAuthority userAuthority) {
        PreLoadSubjectDTO preLoadSubjectDTO = new PreLoadSubjectDTO();
        preLoadSubjectDTO.setSubjectId("DORA_BI_CATALOG_SUBJECT_ID");
        preLoadSubjectDTO.setSubjectName("BI\u6570\u636e\u76ee\u5f55");
        preLoadSubjectDTO.setCreatorId(userAuthority == null ? null : userAuthority.getUserId());
        preLoadSubjectDTO.setConfig(new PreLoadSubjectConfigDTO());
        return preLoadSubjectDTO;
    }
}
