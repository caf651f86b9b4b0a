package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.util.BIAdaptUtils;
import com.solberix.plugin.conversation.util.ConversationMemoryEstimator;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.BiCatalogTablePreloadService;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectSessionBuilder;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Builds session info for a temporary subject made of BI catalog tables.
 * <p>
 * loadTempSubjectSchemas derives the semantic (AI facing) schema of the context from its runtime
 * schema, and keeps the authorized runtime schema per temp subject id until buildTempSubjectInfo
 * reads it, so load must run first for each context.
 */
public class SolbeRixCatalogTempSubjectSessionBuilder extends DoraTempSubjectSessionBuilder<BiCatalogMapping> {

    private final ConversationSubjectService conversationSubjectService =
            ConversationContext.getBean(ConversationSubjectService.class);
    private final SolbeRixCatalogSemanticSchemaAssembler semanticSchemaAssembler =
            ConversationContext.getBean(SolbeRixCatalogSemanticSchemaAssembler.class);
    private final SolbeRixCatalogFieldConfigResolver fieldConfigResolver =
            ConversationContext.getBean(SolbeRixCatalogFieldConfigResolver.class);
    private final SchemaPersistence subjectSchemaPersistence =
            (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
    private final SolbeRixCatalogTempSubjectService tempSubjectService;
    private final List<BiCatalogRef> refs;

    /**
     * Keyed by temp subject id; a later load for the same id replaces the earlier entry.
     */
    private final Map<String, SubjectSchemaBean> runtimeSchemaBeans = new HashMap<>();
    private final Map<String, Long> runtimeSchemaMemorySizes = new HashMap<>();

    public SolbeRixCatalogTempSubjectSessionBuilder(List<String> availableSubjectIds,
                                                    @NotNull UserAuthority userAuthority,
                                                    String sessionId, String userId,
                                                    SolbeRixCatalogTempSubjectService tempSubjectService,
                                                    List<BiCatalogRef> refs,
                                                    DoraTempSubjectContext<BiCatalogMapping> existingContext) {
        super(availableSubjectIds, userAuthority, sessionId, userId, tempSubjectService.getTempSubjectRegistry(),
                existingContext);
        this.tempSubjectService = tempSubjectService;
        // A null ref list is treated as empty.
        this.refs = refs == null ? Collections.emptyList() : refs;
    }

    @Override
    protected DoraTempSubjectContext<BiCatalogMapping> createTempSubjectContext() {
        return tempSubjectService.createTempSubjectContext(sessionId, userId, refs, userAuthority);
    }

    @Override
    protected void loadTempSubjectSchemas(DoraTempSubjectContext<BiCatalogMapping> context) {
        if (context == null) {
            return;
        }
        if (!(context instanceof BiCatalogTempSubjectContext)) {
            throw new IllegalStateException("BI catalog temporary-subject context expected: "
                    + context.getTempSubjectId());
        }
        BiCatalogTempSubjectContext catalogContext = (BiCatalogTempSubjectContext) context;
        catalogContext.touch();
        // The semantic schema is set once per context; a reused context keeps the one it has.
        if (!catalogContext.hasSemanticSchema()) {
            SubjectSchemaBean stableSchema = catalogContext.isSessionSchemaLoaded()
                    ? null : loadStableSchema(catalogContext);
            catalogContext.initializeSemanticSchema(semanticSchemaAssembler.assemble(catalogContext, stableSchema));
        }
        SubjectSchemaBean runtimeSchemaBean = catalogContext.copyRuntimeSchema();
        runtimeSchemaBean.setSubjectId(catalogContext.getTempSubjectId());
        // Size is measured before authority filtering, so it reflects the full runtime schema.
        long schemaMemorySize = ConversationMemoryEstimator.calculateObjectSize(runtimeSchemaBean);
        SubjectSchemaBean authorizedSchemaBean = BIAdaptUtils.filterAuthorizedFields(runtimeSchemaBean, userAuthority);
        runtimeSchemaBeans.put(catalogContext.getTempSubjectId(), authorizedSchemaBean);
        runtimeSchemaMemorySizes.put(catalogContext.getTempSubjectId(), schemaMemorySize);
        // A session subject has its own AI schema, which is pushed to the chat session here. The
        // globally preloaded subject is already known to the AI side.
        if (catalogContext.isSessionSchemaLoaded()) {
            ConversationContext.getBean(ConversationAISchemaService.class).loadSubjectSchema(
                    catalogContext.copySemanticSchema(), userAuthority,
                    aiChatSession.getChatSessionId(), AIFunction.CONVERSATION);
        }
    }

    @Override
    protected ConversationSubjectSessionInfo buildTempSubjectInfo(DoraTempSubjectContext<BiCatalogMapping> context) {
        SubjectSchemaBean runtimeSchemaBean = runtimeSchemaBeans.get(context.getTempSubjectId());
        if (runtimeSchemaBean == null || !(context instanceof BiCatalogTempSubjectContext)) {
            throw new IllegalStateException("BI catalog temp subject schema not loaded: " + context.getTempSubjectId());
        }
        // Field overrides are resolved against the unfiltered runtime schema, because the
        // mappings refer to runtime table ids that authority filtering does not change.
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = fieldConfigResolver.resolve(
                (BiCatalogTempSubjectContext) context, ((BiCatalogTempSubjectContext) context).copyRuntimeSchema());
        FineReportPool reportPool = conversationSubjectService.getReportPool(context.getTempSubjectId(), userAuthority,
                Collections.emptyList(), runtimeSchemaBean.findAllTransferModelIds(), null);
        return new FineConversationSubjectSessionInfo(context.getTempSubjectId(),
                preLoadFieldConfigDTOs == null ? Collections.emptyList() : preLoadFieldConfigDTOs,
                runtimeSchemaBean, reportPool,
                runtimeSchemaMemorySizes.getOrDefault(context.getTempSubjectId(), 0L), null);
    }

    /**
     * Reads the shared stable schema. If it is absent or lacks a mapped model, the affected
     * tables are preloaded once and the schema is read again. Whatever is found then is returned,
     * possibly null; the assembler falls back to the runtime schema for missing structure.
     */
    private SubjectSchemaBean loadStableSchema(BiCatalogTempSubjectContext context) {
        Set<String> modelIds = context.getModelMappings().stream()
                .map(BiCatalogMapping::getSemanticModelId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Optional<SubjectSchemaBean> stableSchema =
                subjectSchemaPersistence.get(SolbeRixCatalogTempSubjectService.STABLE_SUBJECT_ID);
        if (stableSchema.isPresent() && containsAllModels(stableSchema.get(), modelIds)) {
            return stableSchema.get();
        }
        try {
            ConversationContext.getBean(BiCatalogTablePreloadService.class).updateCatalogTables(modelIds);
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().warn("Preload BI catalog tables failed, modelIds={}", modelIds, e);
        }
        return subjectSchemaPersistence.get(SolbeRixCatalogTempSubjectService.STABLE_SUBJECT_ID)
                .orElse(stableSchema.orElse(null));
    }

    private boolean containsAllModels(SubjectSchemaBean schema, Set<String> modelIds) {
        if (schema == null || CollectionUtils.isEmpty(schema.getModels())) {
            return modelIds.isEmpty();
        }
        Set<String> loaded = schema.getModels().stream()
                .filter(model -> model != null && StringUtils.isNotBlank(model.getModelId()))
                .map(SubjectModelSchemaBean::getModelId)
                .collect(Collectors.toSet());
        return loaded.containsAll(modelIds);
    }
}
