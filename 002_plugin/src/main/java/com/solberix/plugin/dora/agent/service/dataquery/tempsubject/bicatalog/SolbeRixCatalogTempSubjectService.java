/*
 * Builds temporary analysis subjects for a conversation session from BI catalog table sources.
 * Source descriptors become refs in one of two ways: a data-center datasource lookup, or the
 * attributes of a table picked in the session. The refs are then deduplicated, validated and
 * materialized into runtime tables. The results are wrapped in a context that holds the
 * ref-to-runtime-table mappings and the assembled runtime schema. The class plugs into the generic
 * temp-subject base class by overriding its hooks. A set with any session-selected ref gets a
 * per-session subject id; otherwise a shared stable id is exposed.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.foundation.session.api.SessionManager;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.session.SubjectEditSessionManager;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.BiCatalogTableConfig;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.BiCatalogCarrierMaterializeResultDTO;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.BiCatalogRuntimeSchemaAssembler;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.BiCatalogSubjectTableMaterializeService;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.BiCatalogTableResourceDTO;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceDescriptor;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceOrigin;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectRegistry;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectService;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectSessionBuilder;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.utils.RandomUtils;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Specialises the generic temp-subject service for BI catalog refs and mappings. It works with two
 * subject id prefixes: one for data-center sets and one for session-selected sets.
 */
@AutoBind
public class SolbeRixCatalogTempSubjectService
        extends DoraTempSubjectService<BiCatalogRef, BiCatalogMapping> {

    /**
     * Exposed as both the stable and the AI subject id for non-session contexts, so callers see
     * one fixed id even though a random temp subject is created underneath.
     */
    public static final String STABLE_SUBJECT_ID = "DORA_BI_CATALOG_SUBJECT_ID";

    /**
     * Upper bound for table names, which are rejected if longer, and for display names, which are
     * dropped to null rather than truncated.
     */
    private static final int MAX_TEXT_LENGTH = 256;
    /**
     * Engine types are checked after trimming and lower-casing, so " Spider " passes as "spider";
     * any other value, including null, is rejected.
     */
    private static final Set<String> SUPPORTED_ENGINES =
            new LinkedHashSet<>(Arrays.asList("direct", "spider"));

    /**
     * Collaborators are fetched from the conversation context when the instance is built, so those
     * beans must already be available at that point.
     */
    private final DatasourceService datasourceService =
            ConversationContext.getBean(DatasourceService.class);
    private final ConversationSessionSubjectService sessionSubjectService =
            ConversationContext.getBean(ConversationSessionSubjectService.class);
    private final ConversationSubjectService conversationSubjectService =
            ConversationContext.getBean(ConversationSubjectService.class);
    private final BiCatalogRuntimeSchemaAssembler runtimeSchemaAssembler =
            ConversationContext.getBean(BiCatalogRuntimeSchemaAssembler.class);
    private final BiCatalogSubjectTableMaterializeService tableMaterializeService =
            ConversationContext.getBean(BiCatalogSubjectTableMaterializeService.class);

    /**
     * Fetches the registry bean from the conversation context; the package-private constructor
     * lets a registry be passed in directly.
     */
    public SolbeRixCatalogTempSubjectService() {
        this(ConversationContext.getBean(DoraTempSubjectRegistry.class));
    }

    /**
     * The base class receives the data-center prefix, and the session prefix is registered
     * separately under the same display name; isTempSubject recognises both.
     */
    SolbeRixCatalogTempSubjectService(DoraTempSubjectRegistry tempSubjectRegistry) {
        super(tempSubjectRegistry, DatasourceType.BI_CATALOG_TABLE,
                "DORA_BI_CATALOG_TEMP_", STABLE_SUBJECT_ID,
                "BI数据目录");
        tempSubjectRegistry.registerIdentitySubjectType(
                "DORA_BI_CATALOG_SESSION_", "BI数据目录");
    }

    /**
     * SESSION_LOADED reads the engine and table type from descriptor attributes. Any other mode,
     * including null, looks the datasource up by id and fails unless it is a BI catalog table.
     */
    public BiCatalogRef toRef(DataQuerySourceDescriptor source, BiCatalogSubjectMode mode) {
        if (source == null) {
            throw new IllegalArgumentException("BI catalog source is required");
        }
        return mode == BiCatalogSubjectMode.SESSION_LOADED
                ? toSelectedRef(source) : toDataCenterRef(source);
    }

    /**
     * In data-center mode the datasources are fetched in one call by their distinct non-blank ids,
     * and the first bean wins on a duplicate id. A source with a blank or unknown id maps to a
     * null datasource, which makes toDataCenterRef throw, so one bad source fails the whole batch.
     */
    public List<BiCatalogRef> toRefs(List<DataQuerySourceDescriptor> sources,
                                     BiCatalogSubjectMode mode) {
        if (CollectionUtils.isEmpty(sources)) {
            return Collections.emptyList();
        }
        if (mode == BiCatalogSubjectMode.SESSION_LOADED) {
            return sources.stream()
                    .map(this::toSelectedRef)
                    .collect(Collectors.toList());
        }
        Set<String> datasourceIds = sources.stream()
                .map(DataQuerySourceDescriptor::getSourceId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        Map<String, DatasourceBean> datasourceById = datasourceService.getDatasourcesByIds(datasourceIds)
                .stream()
                .collect(Collectors.toMap(DatasourceBean::getId, datasource -> datasource,
                        (left, right) -> left));
        return sources.stream()
                .map(source -> toDataCenterRef(source, datasourceById.get(source.getSourceId())))
                .collect(Collectors.toList());
    }

    /**
     * Public entry point to the protected toRefs, which rebuilds refs from an existing context's
     * mappings.
     */
    public List<BiCatalogRef> getRefs(
            DoraTempSubjectContext<BiCatalogMapping> context) {
        return toRefs(context);
    }

    /**
     * Empty when no context exists or when the stored context is not a BI catalog one.
     */
    public Optional<BiCatalogTempSubjectContext> findBiCatalogContext(String sessionId,
                                                                      String userId,
                                                                      String ref) {
        return findContext(sessionId, userId, ref)
                .filter(BiCatalogTempSubjectContext.class::isInstance)
                .map(BiCatalogTempSubjectContext.class::cast);
    }

    BiCatalogTempSubjectContext createTempSubjectContext(String sessionId, String userId,
                                                         List<BiCatalogRef> refs,
                                                         UserAuthority userAuthority) {
        // Normalising first means validation and the session/global decision both see the
        // deduplicated, sorted list.
        List<BiCatalogRef> normalizedRefs = normalizeRefs(refs);
        validate(sessionId, userId, normalizedRefs, userAuthority);
        boolean session = usesSessionSchema(normalizedRefs);
        String prefix = session ? "DORA_BI_CATALOG_SESSION_" : "DORA_BI_CATALOG_TEMP_";
        String tempSubjectId = prefix + RandomUtils.getUUID();
        // Kept outside the try so the catch can close it; it is still null if the failure happens
        // before the edit session opens.
        EditSession editSession = null;
        try {
            sessionSubjectService.ensureUserAnalysisRoot(userAuthority);
            editSession = SubjectEditSessionManager.openEditSession(tempSubjectId, userAuthority, null);
            FineSubjectVO tempSubject = sessionSubjectService.createTempSubject(userAuthority, tempSubjectId);
            List<BiCatalogTableResourceDTO> resources = normalizedRefs.stream()
                    .map(this::toMaterializeResource)
                    .collect(Collectors.toList());
            // Resources carry the semantic model id in their datasourceId field. The loop below
            // therefore looks up the returned runtime table ids by getSemanticModelId.
            Map<String, String> runtimeTableIds = tableMaterializeService.materialize(
                    tempSubject.getId(), resources, userAuthority);
            SessionManager.Current.setContextValue("SUBJECT_ID", tempSubject.getId());
            SubjectSchemaBean carrierSchema = conversationSubjectService.loadAllSubjectSchemaBean(
                    tempSubject.getId(), userAuthority);
            // The runtime schema is assembled from the requested resources and the carrier
            // subject's materialized tables and schema. It must contain exactly one model per ref.
            SubjectSchemaBean runtimeSchema = runtimeSchemaAssembler.assemble(resources,
                    BiCatalogCarrierMaterializeResultDTO.builder()
                            .carrierSubjectId(tempSubject.getId())
                            .datasourceIdToCarrierTableName(runtimeTableIds)
                            .carrierSchema(carrierSchema)
                            .build());
            validateRuntimeSchema(normalizedRefs, runtimeSchema);
            runtimeSchema.setSubjectId(tempSubject.getId());
            runtimeSchema.setSubjectName("BI数据目录");

            List<BiCatalogMapping> mappings = new ArrayList<>();
            // Each ref must have a runtime table. A missing entry throws, and the catch below then
            // closes the edit session. The runtime model id is the semantic model id itself.
            for (BiCatalogRef ref : normalizedRefs) {
                String runtimeTableId = runtimeTableIds.get(ref.getSemanticModelId());
                if (StringUtils.isBlank(runtimeTableId)) {
                    throw new IllegalStateException("BI catalog runtime table mapping is missing");
                }
                mappings.add(BiCatalogMapping.builder()
                        .resourceKey(ref.getResourceKey())
                        .datasourceId(ref.getDatasourceId())
                        .semanticModelId(ref.getSemanticModelId())
                        .requestAliases(ref.getRequestAliases())
                        .runtimeTableId(runtimeTableId)
                        .runtimeModelId(ref.getSemanticModelId())
                        .displayName(ref.getDisplayName())
                        .tableType(ref.getTableType())
                        .origin(ref.getOrigin())
                        .build());
            }
            BiCatalogTempSubjectContext context = new BiCatalogTempSubjectContext();
            context.setDatasourceType(DatasourceType.BI_CATALOG_TABLE);
            // In session mode the random temp subject id is exposed; otherwise callers see the
            // shared constant.
            context.setStableSubjectId(session ? tempSubject.getId() : STABLE_SUBJECT_ID);
            context.setAiSubjectId(session ? tempSubject.getId() : STABLE_SUBJECT_ID);
            context.setTempSubjectPrefix(prefix);
            context.setSessionId(sessionId);
            context.setUserId(userId);
            context.setTempSubjectId(tempSubject.getId());
            context.setTempSubjectName("BI数据目录");
            context.setEditSession(editSession);
            context.setModelMappings(mappings);
            // Creation and last-access times both start at the same moment of construction.
            context.setCreateTime(System.currentTimeMillis());
            context.setLastAccessTime(System.currentTimeMillis());
            context.setSessionSchemaLoaded(session);
            context.initializeRuntimeSchema(runtimeSchema);
            return context;
        } catch (RuntimeException exception) {
            tempSubjectRegistry.closeEditSession(editSession, userId, userAuthority);
            throw exception;
        }
    }

    /**
     * Always returns the data-center prefix; session contexts record their own prefix on the
     * context instead.
     */
    @Override
    protected String getTempSubjectPrefix() {
        return "DORA_BI_CATALOG_TEMP_";
    }

    /**
     * Drops nulls, sorts by key string and deduplicates on that string. Equal keys keep the first
     * one's slot but the last one's value, since the stable sort keeps input order among ties: [B,
     * A1, A2] becomes [A2, B]. The fixed order makes buildResourceKey independent of input order.
     */
    @Override
    protected List<BiCatalogRef> normalizeRefs(List<BiCatalogRef> refs) {
        if (refs == null) {
            return Collections.emptyList();
        }
        Map<String, BiCatalogRef> unique = new LinkedHashMap<>();
        refs.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(ref -> ref.getResourceKey().asString()))
                .forEach(ref -> unique.put(ref.getResourceKey().asString(), ref));
        return new ArrayList<>(unique.values());
    }

    @Override
    protected void validate(String sessionId, String userId, List<BiCatalogRef> refs,
                            UserAuthority userAuthority) {
        // Session, user and authority are mandatory, as is a non-empty ref list; each ref also
        // needs a valid key and a non-blank semantic model id.
        if (StringUtils.isBlank(sessionId) || StringUtils.isBlank(userId)) {
            throw new IllegalArgumentException("BI catalog sessionId and userId are required");
        }
        if (userAuthority == null || CollectionUtils.isEmpty(refs)) {
            throw new IllegalArgumentException("BI catalog authority and resources are required");
        }
        for (BiCatalogRef ref : refs) {
            validateResourceKey(ref.getResourceKey());
            if (StringUtils.isBlank(ref.getSemanticModelId())) {
                throw new IllegalArgumentException("BI catalog semantic model ID is required");
            }
        }
    }

    @Override
    protected String buildResourceKey(List<BiCatalogRef> refs) {
        String mode = usesSessionSchema(refs)
                ? BiCatalogSubjectMode.SESSION_LOADED.name()
                : BiCatalogSubjectMode.GLOBAL_PRELOADED.name();
        return mode + ":" + refs.stream()
                .map(ref -> ref.getResourceKey().asString())
                .collect(Collectors.joining(","));
    }

    @Override
    protected List<BiCatalogRef> toRefs(DoraTempSubjectContext<BiCatalogMapping> context) {
        return context.getModelMappings().stream()
                .map(mapping -> BiCatalogRef.builder()
                        .resourceKey(mapping.getResourceKey())
                        .displayId(firstAlias(mapping))
                        .datasourceId(mapping.getDatasourceId())
                        .semanticModelId(mapping.getSemanticModelId())
                        .tableType(mapping.getTableType())
                        .origin(mapping.getOrigin())
                        .displayName(mapping.getDisplayName())
                        .requestAliases(mapping.getRequestAliases())
                        .build())
                .collect(Collectors.toList());
    }

    @Override
    protected void ensureTempSubjectAvailable(DoraTempSubjectContext<BiCatalogMapping> context,
                                               UserAuthority userAuthority) {
        if (!(context instanceof BiCatalogTempSubjectContext)
                || CollectionUtils.isEmpty(context.getModelMappings())) {
            throw new IllegalStateException("BI catalog temporary-subject context is empty");
        }
        EditSession previousEditSession = context.getEditSession();
        EditSession newEditSession = SubjectEditSessionManager.openEditSession(
                context.getTempSubjectId(), userAuthority, null);
        context.setEditSession(newEditSession);
        if (previousEditSession != null
                && !StringUtils.equals(previousEditSession.getEditSessionId(),
                newEditSession.getEditSessionId())) {
            tempSubjectRegistry.closeEditSession(previousEditSession,
                    context.getUserId(), userAuthority);
        }
    }

    @Override
    protected DoraTempSubjectSessionBuilder<BiCatalogMapping> createSessionBuilder(
            List<String> availableSubjectIds, UserAuthority userAuthority, String sessionId,
            String userId, List<BiCatalogRef> refs,
            DoraTempSubjectContext<BiCatalogMapping> existingContext) {
        return new SolbeRixCatalogTempSubjectSessionBuilder(availableSubjectIds, userAuthority,
                sessionId, userId, this, refs, existingContext);
    }

    @Override
    protected String describeRefs(List<BiCatalogRef> refs) {
        return refs.stream().map(ref -> ref.getResourceKey().asString())
                .collect(Collectors.toList())
                .toString();
    }

    @Override
    public boolean isTempSubject(String subjectId) {
        return StringUtils.startsWith(subjectId, "DORA_BI_CATALOG_TEMP_")
                || StringUtils.startsWith(subjectId,
                "DORA_BI_CATALOG_SESSION_");
    }

    private BiCatalogRef toDataCenterRef(DataQuerySourceDescriptor source) {
        return toDataCenterRef(source, datasourceService.getDatasourceById(source.getSourceId()));
    }

    /**
     * The semantic model id is the datasource id. The display name falls back from the sanitized
     * source name to the config transfer name, then to the datasource name. Aliases keep the order
     * display id, source id, datasource id, key string, so a source id equal to the datasource id
     * appears once.
     */
    private BiCatalogRef toDataCenterRef(DataQuerySourceDescriptor source,
                                         DatasourceBean datasource) {
        if (datasource == null || datasource.getType() != DatasourceType.BI_CATALOG_TABLE
                || !(datasource.getConfig() instanceof BiCatalogTableConfig)) {
            throw new IllegalArgumentException("BI catalog datasource not found: "
                    + source.getSourceId());
        }
        BiCatalogTableConfig config = (BiCatalogTableConfig) datasource.getConfig();
        BiCatalogResourceKey key = resourceKey(config.getTableName(), config.getEngineType());
        return BiCatalogRef.builder()
                .resourceKey(key)
                .displayId(source.getDisplayId())
                .datasourceId(datasource.getId())
                .semanticModelId(datasource.getId())
                .tableType(config.getTableType())
                .origin(DataQuerySourceOrigin.DATA_CENTER)
                .displayName(StringUtils.defaultIfBlank(sanitizeDisplayName(source.getName()),
                        StringUtils.defaultIfBlank(config.getTransferName(), datasource.getName())))
                .requestAliases(aliases(source.getDisplayId(), source.getSourceId(),
                        datasource.getId(), key.asString()))
                .build();
    }

    /**
     * The descriptor's source id is used as the table name and no datasource is looked up. The
     * semantic model id is derived from the resource key, so the same table and engine always give
     * the same id.
     */
    private BiCatalogRef toSelectedRef(DataQuerySourceDescriptor source) {
        String engineType = attributeString(source, "engineType");
        BiCatalogResourceKey key = resourceKey(source.getSourceId(), engineType);
        String semanticModelId = stableChatModelId(key);
        return BiCatalogRef.builder()
                .resourceKey(key)
                .displayId(source.getDisplayId())
                .semanticModelId(semanticModelId)
                .tableType(attributeInteger(source, "tableType"))
                .origin(DataQuerySourceOrigin.SELECTED)
                .displayName(sanitizeDisplayName(source.getName()))
                .requestAliases(aliases(source.getDisplayId(), source.getSourceId(),
                        semanticModelId, key.asString()))
                .build();
    }

    /**
     * Selected refs pass null node and transfer names; only data-center refs supply their display
     * name for both fields.
     */
    private BiCatalogTableResourceDTO toMaterializeResource(BiCatalogRef ref) {
        return BiCatalogTableResourceDTO.builder()
                .nodeId(ref.getDisplayId())
                .datasourceId(ref.getSemanticModelId())
                .nodeName(ref.isSelected() ? null : ref.getDisplayName())
                .tableName(ref.getResourceKey().getTableName())
                .transferName(ref.isSelected() ? null : ref.getDisplayName())
                .tableType(ref.getTableType())
                .engineType(ref.getResourceKey().getEngineType())
                .selected(ref.isSelected())
                .build();
    }

    /**
     * Example: table "  orders " with engine " Direct " gives the key ("orders", "direct"), which
     * is then validated.
     */
    private BiCatalogResourceKey resourceKey(String tableName, String engineType) {
        String normalizedEngine = StringUtils.lowerCase(StringUtils.trim(engineType));
        BiCatalogResourceKey key = new BiCatalogResourceKey(
                StringUtils.trim(tableName), normalizedEngine);
        validateResourceKey(key);
        return key;
    }

    private void validateResourceKey(BiCatalogResourceKey key) {
        // Length is measured on the trimmed name; a null key is rejected here before any field
        // access.
        if (key == null || StringUtils.isBlank(key.getTableName())
                || key.getTableName().length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("Invalid BI catalog table name");
        }
        if (!SUPPORTED_ENGINES.contains(key.getEngineType())) {
            throw new IllegalArgumentException("Unsupported BI catalog engine type");
        }
    }

    private void validateRuntimeSchema(List<BiCatalogRef> refs, SubjectSchemaBean runtimeSchema) {
        // Only the model count is compared, so the schema must have exactly as many models as
        // there are refs.
        if (runtimeSchema == null || runtimeSchema.getModels() == null
                || runtimeSchema.getModels().size() != refs.size()) {
            throw new IllegalStateException("BI catalog runtime schema does not match requested resources");
        }
    }

    private boolean usesSessionSchema(List<BiCatalogRef> refs) {
        // False for a null or empty list; true as soon as one ref is selected.
        return refs != null && refs.stream().anyMatch(BiCatalogRef::isSelected);
    }

    private String stableChatModelId(BiCatalogResourceKey key) {
        // nameUUIDFromBytes yields a type-3, MD5-based UUID, so the same key string always maps to
        // the same id.
        String value = "BI_CATALOG_TABLE:CHAT:" + key.asString();
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private String sanitizeDisplayName(String displayName) {
        // The length limit is checked before stripping. Control characters are then removed per
        // UTF-16 unit, which leaves surrogate pairs intact, and the rest is trimmed; "\tSales\n"
        // becomes "Sales", and a name left blank becomes null.
        if (StringUtils.isBlank(displayName) || displayName.length() > MAX_TEXT_LENGTH) {
            return null;
        }
        String sanitized = displayName.chars()
                .filter(ch -> !Character.isISOControl(ch))
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString()
                .trim();
        return StringUtils.isBlank(sanitized) ? null : sanitized;
    }

    private String attributeString(DataQuerySourceDescriptor source, String key) {
        // Any non-null attribute value is turned into text with String.valueOf.
        Object value = source.getAttributes().get(key);
        return value == null ? null : String.valueOf(value);
    }

    private Integer attributeInteger(DataQuerySourceDescriptor source, String key) {
        // Numbers are narrowed with intValue, so 3.7 becomes 3. Text is parsed without trimming,
        // so "12" becomes 12 while " 12" and "abc" become null.
        Object value = source.getAttributes().get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? null : Integer.valueOf(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private List<String> aliases(String... values) {
        // Keeps the first occurrence of each non-blank value in argument order; for example ("a",
        // "", "a", "b") gives [a, b].
        return Arrays.stream(values)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
    }

    private String firstAlias(BiCatalogMapping mapping) {
        // Falls back to the semantic model id when there are no aliases.
        return mapping.getRequestAliases().isEmpty()
                ? mapping.getSemanticModelId() : mapping.getRequestAliases().get(0);
    }
}
