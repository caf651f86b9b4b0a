/*
 * Builds per-conversation temporary subjects that expose one or more metric sets as business
 * models for querying the metric set datasource. Incoming references are normalized (one per
 * metric set id, sorted, with session-loaded mode winning on merge), validated and
 * permission-checked. A fresh subject then gets one model per metric set, and the returned context
 * maps each metric set to its temp model. Global-preloaded contexts report the fixed stable
 * subject id, while session-loaded ones use their own subject id under a separate prefix.
 * ensureTempSubjectAvailable reopens a context's edit session and rechecks every model.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

import com.solberix.burger.api.request.configuration.model.BIBusinessModelAddRequestBean;
import com.solberix.burger.api.request.configuration.model.BIBusinessModelBean;
import com.solberix.burger.api.request.configuration.model.DefaultBIBusinessModelBean;
import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.SolbeRixBusinessModelService;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.data.fusion.api.vo.metricset.MetricSetVO;
import com.solberix.data.fusion.impl.helper.EngineHelper;
import com.solberix.foundation.session.api.SessionManager;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.session.SubjectEditSessionManager;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectRegistry;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectService;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectSession;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectSessionBuilder;
import com.solberix.service.StableManager;
import com.solberix.utils.RandomUtils;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Specializes the base temp subject service for the metric set datasource, keyed by MetricSetRef
 * and producing MetricSetTempSubjectModelMapping entries; tempSubjectRegistry, used throughout, is
 * inherited from the base class.
 */
@AutoBind
@Conditional(MetricSetCondition.class)
public class MetricSetTempSubjectService extends DoraTempSubjectService<MetricSetTempSubjectService.MetricSetRef, MetricSetTempSubjectModelMapping> {
    /**
     * Reported as both the stable and the AI subject id by every global-preloaded context;
     * session-loaded contexts report their own temp subject id instead.
     */
    public static final String STABLE_SUBJECT_ID = "DORA_METRIC_SET_SUBJECT_ID";

    /**
     * Prefix for temp subject ids created in global-preloaded mode; isTempSubject recognizes it
     * alongside the session prefix.
     */
    private static final String TEMP_SUBJECT_PREFIX = "DORA_METRIC_SET_TEMP_";

    /**
     * Prefix for temp subject ids created when any ref is session-loaded; the constructor
     * registers it with the registry as a separate identity subject type.
     */
    private static final String SESSION_SUBJECT_PREFIX = "DORA_METRIC_SET_SESSION_";

    private final ConversationSessionSubjectService conversationSessionSubjectService;

    /**
     * Resolves both collaborators from ConversationContext, so those beans must be available at
     * construction time.
     */
    public MetricSetTempSubjectService() {
        this(ConversationContext.getBean(DoraTempSubjectRegistry.class),
                ConversationContext.getBean(ConversationSessionSubjectService.class));
    }

    /**
     * Package-private so collaborators can be passed in directly. Besides handing the global
     * prefix and stable id to the base class, it registers the session prefix with the registry,
     * so the registry knows subjects of both modes.
     */
    MetricSetTempSubjectService(DoraTempSubjectRegistry tempSubjectRegistry,
                                ConversationSessionSubjectService conversationSessionSubjectService) {
        super(tempSubjectRegistry, DatasourceType.METRIC_SET, TEMP_SUBJECT_PREFIX,
                STABLE_SUBJECT_ID, "DORA_METRIC_SET_SUBJECT");
        tempSubjectRegistry.registerIdentitySubjectType(SESSION_SUBJECT_PREFIX, "DORA_METRIC_SET_SESSION_SUBJECT");
        this.conversationSessionSubjectService = conversationSessionSubjectService;
    }

    /**
     * Single-metric-set entry point: wraps the arguments in a one-element list holding a
     * global-preloaded ref (the three-argument MetricSetRef constructor) and delegates to the
     * list-based ensureSession.
     */
    public DoraTempSubjectSession<MetricSetTempSubjectModelMapping> ensureSession(String sessionId, String userId,
                                                                                  String datasourceId, String metricSetId,
                                                                                  String metricSetName,
                                                                                  UserAuthority userAuthority) {
        return ensureSession(sessionId, userId,
                Collections.singletonList(new MetricSetRef(datasourceId, metricSetId, metricSetName)), userAuthority);
    }

    /**
     * Creates a brand-new temp subject for the given refs and returns its context. Normalization
     * and validation run before the try block, so their exceptions propagate without any edit
     * session cleanup. A denied metric set throws before an edit session is opened, so
     * closeEditSession then receives null.
     */
    DoraTempSubjectContext<MetricSetTempSubjectModelMapping> createTempSubjectContext(String sessionId, String userId,
                                                                                       List<MetricSetRef> metricSetRefs,
                                                                                       UserAuthority userAuthority) {
        List<MetricSetRef> normalizedRefs = normalizeRefs(metricSetRefs);
        validate(sessionId, userId, normalizedRefs, userAuthority);
        // Mode applies to the whole context: one session-loaded ref switches the subject to the
        // session prefix and to its own subject id.
        boolean sessionLoaded = usesSessionSchema(normalizedRefs);
        EditSession editSession = null;
        try {
            List<MetricSetVO> metricSets = new ArrayList<>();
            List<String> resolvedMetricSetNames = new ArrayList<>();
            for (MetricSetRef ref : normalizedRefs) {
                // Each id is resolved again under the caller's authority; a metric set the user
                // cannot use aborts the whole load rather than being skipped.
                MetricSetVO metricSet = CellManager.getCell().metricSetCell()
                        .getAvailableMetricSet(ref.getMetricSetId(), userAuthority)
                        .orElseThrow(() -> new SecurityException("No permission to use metric set: " + ref.getMetricSetId()));
                metricSets.add(metricSet);
                // A blank caller-supplied name falls back to the metric set's own name, e.g. ref
                // name "" with set name "Sales" gives "Sales".
                resolvedMetricSetNames.add(StringUtils.defaultIfBlank(ref.getMetricSetName(), metricSet.getName()));
            }

            String tempSubjectPrefix = sessionLoaded ? SESSION_SUBJECT_PREFIX : TEMP_SUBJECT_PREFIX;
            // The random UUID suffix makes each call create a distinct subject id under the chosen
            // prefix.
            String tempSubjectId = tempSubjectPrefix + RandomUtils.getUUID();
            // The edit session is opened before the subject and its models are created, and is
            // kept in the context so it can be reused or closed later.
            editSession = SubjectEditSessionManager.openEditSession(tempSubjectId, userAuthority, null);
            FineSubjectVO tempSubject = conversationSessionSubjectService.createTempSubject(userAuthority, tempSubjectId);
            List<BIBusinessModelIndexBean> modelIndexBeans = addMetricSetModels(tempSubject.getId(), metricSets,
                    resolvedMetricSetNames, userAuthority);
            // Set only after the models were added, so a failure in addMetricSetModels leaves this
            // context value untouched.
            SessionManager.Current.setContextValue("SUBJECT_ID", tempSubject.getId());

            List<MetricSetTempSubjectModelMapping> mappings = new ArrayList<>();
            // Mappings are joined by position: metricSets, normalizedRefs, resolvedMetricSetNames
            // and modelIndexBeans share one index order, which addMetricSetModels checks only by
            // size and non-null entries.
            for (int i = 0; i < metricSets.size(); i++) {
                MetricSetVO metricSet = metricSets.get(i);
                MetricSetRef ref = normalizedRefs.get(i);
                BIBusinessModelIndexBean modelIndexBean = modelIndexBeans.get(i);
                String resolvedMetricSetName = resolvedMetricSetNames.get(i);
                // The temp model name prefers the transfer name the model service returned,
                // falling back to the resolved metric set name; the metric set's edit time is
                // recorded alongside.
                mappings.add(MetricSetTempSubjectModelMapping.builder()
                        .datasourceId(ref.getDatasourceId())
                        .metricSetId(ref.getMetricSetId())
                        .metricSetName(resolvedMetricSetName)
                        .tempModelId(modelIndexBean.getId())
                        .tempModelName(StringUtils.defaultIfBlank(modelIndexBean.getTransferName(), resolvedMetricSetName))
                        .metricSetEditTime(metricSet.getEditTime())
                        .build());
            }

            // stableSubjectId and aiSubjectId both become the new temp subject id in
            // session-loaded mode, or STABLE_SUBJECT_ID otherwise; createTime and lastAccessTime
            // take separate clock reads.
            return DoraTempSubjectContext.<MetricSetTempSubjectModelMapping>builder()
                    .datasourceType(DatasourceType.METRIC_SET)
                    .stableSubjectId(sessionLoaded ? tempSubjectId : STABLE_SUBJECT_ID)
                    .aiSubjectId(sessionLoaded ? tempSubjectId : STABLE_SUBJECT_ID)
                    .tempSubjectPrefix(tempSubjectPrefix)
                    .sessionId(sessionId)
                    .userId(userId)
                    .tempSubjectId(tempSubject.getId())
                    .tempSubjectName(tempSubject.getName())
                    .editSession(editSession)
                    .modelMappings(mappings)
                    .createTime(System.currentTimeMillis())
                    .lastAccessTime(System.currentTimeMillis())
                    .sessionSchemaLoaded(sessionLoaded)
                    .build();
        } catch (FineEngineException e) {
            // Checked engine failures close the edit session and are rethrown unchecked with the
            // normalized ids, e.g. "Failed to load metric sets: [m1, m2]".
            tempSubjectRegistry.closeEditSession(editSession, userId, userAuthority);
            throw new RuntimeException("Failed to load metric sets: " + describeRefs(normalizedRefs), e);
        } catch (RuntimeException e) {
            // Runtime failures, including a denied metric set and the result check in
            // addMetricSetModels, also close the edit session but propagate unchanged.
            tempSubjectRegistry.closeEditSession(editSession, userId, userAuthority);
            throw e;
        }
    }

    /**
     * Package-level access to the refs recovered from a context; each ref carries the context's
     * single mode.
     */
    List<MetricSetRef> getMetricSetRefs(DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context) {
        return toRefs(context);
    }

    @Override
    protected String getTempSubjectPrefix() {
        // Always the global-preloaded prefix, whatever mode a context was created in.
        return TEMP_SUBJECT_PREFIX;
    }

    @Override
    protected List<MetricSetRef> normalizeRefs(List<MetricSetRef> metricSetRefs) {
        if (metricSetRefs == null) {
            return Collections.emptyList();
        }
        return metricSetRefs.stream()
                .filter(Objects::nonNull)
                .filter(ref -> StringUtils.isNotBlank(ref.getMetricSetId()))
                .sorted(Comparator.comparing(MetricSetRef::getMetricSetId))
                .collect(Collectors.collectingAndThen(
                        Collectors.toMap(MetricSetRef::getMetricSetId, ref -> ref, this::mergeRefs, LinkedHashMap::new),
                        map -> new ArrayList<>(map.values())));
    }

    @Override
    protected void validate(String sessionId, String userId, List<MetricSetRef> metricSetRefs,
                            UserAuthority userAuthority) {
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException("sessionId is required when querying metric set datasource");
        }
        if (StringUtils.isBlank(userId)) {
            throw new IllegalArgumentException("userId is required when querying metric set datasource");
        }
        if (CollectionUtils.isEmpty(metricSetRefs)) {
            throw new IllegalArgumentException("metricSetIds are required when querying metric set datasource");
        }
        if (userAuthority == null) {
            throw new SecurityException("user authority is required when querying metric set datasource");
        }
    }

    @Override
    protected String buildResourceKey(List<MetricSetRef> metricSetRefs) {
        String mode = usesSessionSchema(metricSetRefs)
                ? MetricSetSubjectMode.SESSION_LOADED.name()
                : MetricSetSubjectMode.GLOBAL_PRELOADED.name();
        return mode + ":" + metricSetRefs.stream()
                .map(MetricSetRef::getMetricSetId)
                .collect(Collectors.joining(","));
    }

    @Override
    protected List<MetricSetRef> toRefs(DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context) {
        return context.getModelMappings().stream()
                .map(mapping -> new MetricSetRef(mapping.getDatasourceId(), mapping.getMetricSetId(),
                        mapping.getMetricSetName(),
                        context.isSessionSchemaLoaded()
                                ? MetricSetSubjectMode.SESSION_LOADED
                                : MetricSetSubjectMode.GLOBAL_PRELOADED))
                .collect(Collectors.toList());
    }

    @Override
    protected void ensureTempSubjectAvailable(DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context,
                                              UserAuthority userAuthority) {
        if (context == null || CollectionUtils.isEmpty(context.getModelMappings())) {
            throw new IllegalStateException("Metric set temp subject context is empty");
        }
        EditSession previousEditSession = context.getEditSession();
        EditSession editSession = SubjectEditSessionManager.openEditSession(context.getTempSubjectId(),
                userAuthority, null);
        // The new session is stored before the old one is closed, and the old one is closed only
        // when its id differs; with an unchanged id it is the session now in use and must stay
        // open.
        context.setEditSession(editSession);
        if (previousEditSession != null
                && !StringUtils.equals(previousEditSession.getEditSessionId(), editSession.getEditSessionId())) {
            tempSubjectRegistry.closeEditSession(previousEditSession, context.getUserId(), userAuthority);
        }
        // Any unusable mapping throws, so the context passes only if every temp model still exists
        // and the user can still access every metric set.
        for (MetricSetTempSubjectModelMapping mapping : context.getModelMappings()) {
            validateTempModel(mapping, userAuthority, context.getTempSubjectId());
        }
    }

    @Override
    protected DoraTempSubjectSessionBuilder<MetricSetTempSubjectModelMapping> createSessionBuilder(
            List<String> availableSubjectIds, UserAuthority userAuthority,
            String sessionId, String userId, List<MetricSetRef> refs,
            DoraTempSubjectContext<MetricSetTempSubjectModelMapping> existingContext) {
        // Hands this service itself to the builder together with the refs and any existing
        // context.
        return new MetricSetTempSubjectSessionBuilder(availableSubjectIds, userAuthority,
                sessionId, userId, this, refs, existingContext);
    }

    @Override
    protected String describeRefs(List<MetricSetRef> refs) {
        // Renders ids in list order as a bracketed list, e.g. "[m1, m2]", for the load failure
        // message.
        return refs.stream()
                .map(MetricSetRef::getMetricSetId)
                .collect(Collectors.toList())
                .toString();
    }

    @Override
    public boolean isTempSubject(String subjectId) {
        // Matches either prefix; StringUtils.startsWith returns false for a null id.
        return StringUtils.startsWith(subjectId, TEMP_SUBJECT_PREFIX)
                || StringUtils.startsWith(subjectId, SESSION_SUBJECT_PREFIX);
    }

    // Duplicate refs for the same metric set collapse into one; a session-loaded ref takes precedence.
    private MetricSetRef mergeRefs(MetricSetRef left, MetricSetRef right) {
        // When neither ref is session-loaded, the earlier ref in sorted order wins unchanged and
        // the later one's datasource id and name are dropped.
        if (left.getMode() != MetricSetSubjectMode.SESSION_LOADED
                && right.getMode() != MetricSetSubjectMode.SESSION_LOADED) {
            return left;
        }
        // If both are session-loaded, left is chosen. The merge takes the other ref's datasource
        // id unless blank but the chosen ref's name unless blank; e.g. left global (ds1, "A") and
        // right session (ds2, blank name) give (ds1, "A", SESSION_LOADED).
        MetricSetRef selected = left.getMode() == MetricSetSubjectMode.SESSION_LOADED ? left : right;
        MetricSetRef fallback = selected == left ? right : left;
        return new MetricSetRef(StringUtils.defaultIfBlank(fallback.getDatasourceId(), selected.getDatasourceId()),
                selected.getMetricSetId(),
                StringUtils.defaultIfBlank(selected.getMetricSetName(), fallback.getMetricSetName()),
                MetricSetSubjectMode.SESSION_LOADED);
    }

    private boolean usesSessionSchema(List<MetricSetRef> refs) {
        // Tolerates a null list and null elements; an empty list counts as global-preloaded.
        return refs != null && refs.stream()
                .anyMatch(ref -> ref != null && ref.getMode() == MetricSetSubjectMode.SESSION_LOADED);
    }

    private void validateTempModel(MetricSetTempSubjectModelMapping mapping, UserAuthority userAuthority,
                                   String tempSubjectId) {
        // A null or incomplete mapping throws IllegalStateException directly; every later failure,
        // including lost permission, is wrapped in a RuntimeException naming the temp subject and
        // model ids.
        if (mapping == null || StringUtils.isBlank(mapping.getMetricSetId())
                || StringUtils.isBlank(mapping.getTempModelId())) {
            throw new IllegalStateException("Metric set temp model mapping is invalid: " + mapping);
        }
        try {
            MetricSetVO metricSet = CellManager.getCell().metricSetCell()
                    .getAvailableMetricSet(mapping.getMetricSetId(), userAuthority)
                    .orElseThrow(() -> new SecurityException("No permission to use metric set: " + mapping.getMetricSetId()));
            String engineType = EngineHelper.getEngineType(metricSet.getEngineType());
            // The model counts as missing when no engine cell exists for the metric set's engine
            // type; getModel's checked FineEngineException is wrapped because the lambda cannot
            // throw it, and the outer catch wraps it again.
            boolean modelAvailable = CellManager.getEngineCell(engineType).map(engineCell -> {
                try {
                    return engineCell.biBusinessModelCell().getModel(mapping.getTempModelId()).isPresent();
                } catch (FineEngineException e) {
                    throw new RuntimeException(e);
                }
            }).orElse(false);
            if (!modelAvailable) {
                throw new IllegalStateException("Metric set temp model is unavailable: " + mapping.getTempModelId());
            }
        } catch (Exception e) {
            throw new RuntimeException("Metric set temp subject is unavailable, tempSubjectId="
                    + tempSubjectId + ", tempModelId=" + mapping.getTempModelId(), e);
        }
    }

    /**
     * Builds one source model bean per metric set in the same order and adds them all to the
     * subject in one call; names come from the parallel metricSetNames list.
     */
    private List<BIBusinessModelIndexBean> addMetricSetModels(String subjectId, List<MetricSetVO> metricSets,
                                                              List<String> metricSetNames,
                                                              UserAuthority userAuthority) throws FineEngineException {
        List<BIBusinessModelBean> modelBeans = new ArrayList<>();
        for (int i = 0; i < metricSets.size(); i++) {
            MetricSetVO metricSet = metricSets.get(i);
            DefaultBIBusinessModelBean modelBean = new DefaultBIBusinessModelBean();
            modelBean.setSourceId(metricSet.getId());
            modelBean.setTransferName(metricSetNames.get(i));
            // The creator comes from the authority's user id, not from the userId passed to
            // createTempSubjectContext.
            modelBean.setCreatorBy(userAuthority.getUserId());
            modelBean.setInitTime(System.currentTimeMillis());
            modelBean.setEngineType(EngineHelper.getEngineType(metricSet.getEngineType()));
            modelBeans.add(modelBean);
        }

        BIBusinessModelAddRequestBean requestBean = new BIBusinessModelAddRequestBean();
        requestBean.setSubjectId(subjectId);
        requestBean.setSourceModels(modelBeans);
        // A missing service bean surfaces as a NullPointerException, which
        // createTempSubjectContext handles as a RuntimeException.
        SolbeRixBusinessModelService modelService = Objects.requireNonNull(StableManager.getContext()
                .getBean(SolbeRixBusinessModelService.class));
        List<BIBusinessModelIndexBean> modelIndexBeans = modelService.addModelInSubject(requestBean, userAuthority);
        // Rejects a null result, a size mismatch or a null entry, since callers index the result
        // by position; e.g. two metric sets and one returned bean give "expected=2, actual=1".
        if (modelIndexBeans == null || modelIndexBeans.size() != metricSets.size()
                || modelIndexBeans.stream().anyMatch(Objects::isNull)) {
            throw new IllegalStateException("Metric set model result does not match request, expected="
                    + metricSets.size() + ", actual="
                    + (modelIndexBeans == null ? 0 : modelIndexBeans.size()));
        }
        return modelIndexBeans;
    }

    /**
     * Immutable reference to one metric set with an optional display name and a loading mode;
     * during normalization refs are matched by metric set id alone.
     */
    public static class MetricSetRef {
        private final String datasourceId;
        private final String metricSetId;
        private final String metricSetName;
        private final MetricSetSubjectMode mode;

        public MetricSetRef(String datasourceId, String metricSetId, String metricSetName) {
            // Defaults to global-preloaded mode.
            this(datasourceId, metricSetId, metricSetName, MetricSetSubjectMode.GLOBAL_PRELOADED);
        }

        public MetricSetRef(String datasourceId, String metricSetId, String metricSetName,
                            MetricSetSubjectMode mode) {
            this.datasourceId = datasourceId;
            this.metricSetId = metricSetId;
            this.metricSetName = metricSetName;
            // A null mode becomes GLOBAL_PRELOADED, so getMode never returns null and mode
            // comparisons need no null check.
            this.mode = mode == null ? MetricSetSubjectMode.GLOBAL_PRELOADED : mode;
        }

        public String getDatasourceId() {
            return datasourceId;
        }

        public String getMetricSetId() {
            return metricSetId;
        }

        public String getMetricSetName() {
            return metricSetName;
        }

        public MetricSetSubjectMode getMode() {
            return mode;
        }
    }
}
