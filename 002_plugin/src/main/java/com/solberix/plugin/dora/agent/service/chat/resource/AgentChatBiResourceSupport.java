/*
 * Normalizes BI resource selections in chat request parameters, found under "resources" and under
 * "biResourceScope", into ordered maps of trimmed and checked fields, and drops any entry that
 * fails the checks. The internal path, normalizeParameters, also resolves each resource to a data
 * center node through DataCenterService and copies the node's id and type onto the resource. It
 * also fills in source and entry ids the request left out, and for dashboards it starts index
 * learning when no metadata exists yet. The public extract and toPublic methods skip node lookup,
 * so they return only fields taken from the request. Services are fetched from ConversationContext
 * on each call, and the class keeps no state.
 */
package com.solberix.plugin.dora.agent.service.chat.resource;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.repository.DashboardPreloadNodeRepo;
import com.solberix.plugin.chat.dashboard.service.DashboardLearningService;
import com.solberix.plugin.chat.dashboard.service.DashboardMetaService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AgentChatBiResourceSupport {

    public static final String RESOURCES_KEY = "resources";
    public static final String BI_RESOURCE_SCOPE_KEY = "biResourceScope";

    public static final String SCOPE_BI = "bi";
    public static final String MODE_EXPLICIT = "explicit";
    public static final String TYPE_SUBJECT = "subject";
    public static final String TYPE_DASHBOARD = "dashboard";
    public static final String TYPE_METRIC_SET = "metricSet";
    public static final String TYPE_BI_CATALOG_TABLE = "bi_catalog_table";

    public static final String FIELD_SCOPE = "scope";
    public static final String FIELD_CONNECTOR_ID = "connectorId";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_SOURCE_ID = "sourceId";
    public static final String FIELD_ENTRY_ID = "entryId";
    public static final String FIELD_ANALYSIS_TYPE = "analysisType";
    public static final String FIELD_ENGINE_TYPE = "engineType";
    public static final String FIELD_TABLE_TYPE = "tableType";
    public static final String FIELD_MODE = "mode";

    public static final String FIELD_DATASOURCE_ID = "datasourceId";
    public static final String FIELD_NODE_ID = "nodeId";
    public static final String FIELD_NODE_TYPE = "nodeType";

    private AgentChatBiResourceSupport() {
    }

    /**
     * Delegates with a null authority, so the result is the same as the two-argument form without
     * an authority.
     */
    public static Map<String, Object> normalizeParameters(final Map<String, Object> parameters) {
        return normalizeParameters(parameters, null);
    }

    /**
     * Null or empty input gives an immutable empty map, and input holding neither key is returned
     * as the same instance. Otherwise the result is a new map, so the caller's map is never
     * modified.
     */
    public static Map<String, Object> normalizeParameters(final Map<String, Object> parameters, final UserAuthority userAuthority) {
        if (parameters == null || parameters.isEmpty()) {
            return Collections.emptyMap();
        }
        final Object rawResources = parameters.get(RESOURCES_KEY);
        final List<Map<String, Object>> normalizedResources = normalizeResources(rawResources, true, userAuthority);
        final Map<String, Object> normalizedScope = normalizeBiResourceScope(parameters.get(BI_RESOURCE_SCOPE_KEY), true, userAuthority);
        final boolean hasResourceScope = parameters.containsKey(BI_RESOURCE_SCOPE_KEY);
        if (!parameters.containsKey(RESOURCES_KEY) && !hasResourceScope) {
            return parameters;
        }
        // The copy keeps the insertion order of the caller's keys; only the two resource keys are
        // replaced or removed.
        final Map<String, Object> result = new LinkedHashMap<String, Object>(parameters);
        if (parameters.containsKey(RESOURCES_KEY)) {
            // A "resources" key holding something other than a list becomes an empty list here
            // rather than keeping its raw value.
            result.put(RESOURCES_KEY, normalizedResources);
        }
        if (hasResourceScope) {
            // A scope that is not a map, or whose mode is not "explicit", is removed from the
            // result instead of being passed on as it arrived.
            if (normalizedScope == null) {
                result.remove(BI_RESOURCE_SCOPE_KEY);
            } else {
                result.put(BI_RESOURCE_SCOPE_KEY, normalizedScope);
            }
        }
        return result;
    }

    /**
     * Only explicit-mode scope maps survive, and the output holds just the mode and the normalized
     * resources, so any other keys of the raw scope are dropped. The mode is trimmed before
     * comparison; for example {mode:" explicit ", resources:null} becomes {mode:"explicit",
     * resources:[]}.
     */
    private static Map<String, Object> normalizeBiResourceScope(final Object rawScope, final boolean includeInternalFields,
                                                                final UserAuthority userAuthority) {
        if (!(rawScope instanceof Map)) {
            return null;
        }
        final Map<?, ?> scope = (Map<?, ?>) rawScope;
        if (!MODE_EXPLICIT.equals(stringValue(scope.get(FIELD_MODE)))) {
            return null;
        }
        final Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put(FIELD_MODE, MODE_EXPLICIT);
        result.put(RESOURCES_KEY, normalizeResources(scope.get(RESOURCES_KEY), includeInternalFields, userAuthority));
        return result;
    }

    /**
     * Runs no node lookup, so the entries carry no datasourceId, nodeId or nodeType, and no
     * dashboard learning is triggered.
     */
    public static List<Map<String, Object>> extractPublicResources(final Map<String, Object> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return Collections.emptyList();
        }
        return normalizeResources(parameters.get(RESOURCES_KEY), false);
    }

    /**
     * Returns null when parameters are empty, when the scope is absent or not a map, or when its
     * mode is not "explicit".
     */
    public static Map<String, Object> extractPublicBiResourceScope(final Map<String, Object> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return null;
        }
        return normalizeBiResourceScope(parameters.get(BI_RESOURCE_SCOPE_KEY), false, null);
    }

    public static List<Map<String, Object>> toPublicResources(final Object rawResources) {
        return normalizeResources(rawResources, false);
    }

    /**
     * Reads type, id, sourceId and entryId as trimmed strings. It returns null for an unsupported
     * type, when no node matches, or when the lookup fails.
     */
    public static DataCenterNodeBean resolveDataCenterNode(final Map<String, Object> resource) {
        if (resource == null || resource.isEmpty()) {
            return null;
        }
        final String type = stringValue(resource.get(FIELD_TYPE));
        final String id = stringValue(resource.get(FIELD_ID));
        final String sourceId = stringValue(resource.get(FIELD_SOURCE_ID));
        final String entryId = stringValue(resource.get(FIELD_ENTRY_ID));
        return resolveDataCenterNode(type, id, sourceId, entryId);
    }

    private static List<Map<String, Object>> normalizeResources(final Object rawResources, final boolean includeInternalFields) {
        return normalizeResources(rawResources, includeInternalFields, null);
    }

    /**
     * Non-list input yields an immutable empty list. Non-map items and resources that fail
     * validation are skipped, and the surviving entries keep their input order.
     */
    private static List<Map<String, Object>> normalizeResources(final Object rawResources, final boolean includeInternalFields,
                                                                final UserAuthority userAuthority) {
        if (!(rawResources instanceof List)) {
            return Collections.emptyList();
        }
        final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Object item : (List<?>) rawResources) {
            if (!(item instanceof Map)) {
                continue;
            }
            final Map<String, Object> resource = normalizeResource((Map<?, ?>) item, includeInternalFields, userAuthority);
            if (!resource.isEmpty()) {
                result.add(resource);
            }
        }
        return result;
    }

    /**
     * A resource is kept only if scope is "bi", type is one of the four supported values, and both
     * id and name are non-blank after trimming. Otherwise an empty map is returned, which the
     * caller drops.
     */
    private static Map<String, Object> normalizeResource(final Map<?, ?> raw, final boolean includeInternalFields,
                                                         final UserAuthority userAuthority) {
        final String scope = stringValue(raw.get(FIELD_SCOPE));
        final String type = stringValue(raw.get(FIELD_TYPE));
        final String id = stringValue(raw.get(FIELD_ID));
        final String name = stringValue(raw.get(FIELD_NAME));
        if (!SCOPE_BI.equals(scope) || !isSupportedType(type) || StringUtils.isEmpty(id) || StringUtils.isEmpty(name)) {
            return Collections.emptyMap();
        }
        final Map<String, Object> resource = new LinkedHashMap<String, Object>();
        resource.put(FIELD_SCOPE, SCOPE_BI);
        putString(resource, FIELD_CONNECTOR_ID, stringValue(raw.get(FIELD_CONNECTOR_ID)));
        resource.put(FIELD_TYPE, type);
        resource.put(FIELD_ID, id);
        resource.put(FIELD_NAME, name);
        putString(resource, FIELD_SOURCE_ID, stringValue(raw.get(FIELD_SOURCE_ID)));
        // A metric set without its own sourceId falls back to its id. For example {scope:"bi",
        // type:"metricSet", id:"m1", name:"Sales"} gains sourceId "m1".
        if (TYPE_METRIC_SET.equals(type) && !resource.containsKey(FIELD_SOURCE_ID)) {
            resource.put(FIELD_SOURCE_ID, id);
        }
        putString(resource, FIELD_ENTRY_ID, stringValue(raw.get(FIELD_ENTRY_ID)));
        // analysisType accepts a number or a numeric string; anything else leaves the key absent.
        putInteger(resource, FIELD_ANALYSIS_TYPE, integerValue(raw.get(FIELD_ANALYSIS_TYPE)));
        final String engineType = stringValue(raw.get(FIELD_ENGINE_TYPE));
        // A catalog table with no engineType is rejected outright, and tableType is copied only
        // for this type.
        if (TYPE_BI_CATALOG_TABLE.equals(type)) {
            if (StringUtils.isEmpty(engineType)) {
                return Collections.emptyMap();
            }
            putInteger(resource, FIELD_TABLE_TYPE, integerValue(raw.get(FIELD_TABLE_TYPE)));
        }
        putString(resource, FIELD_ENGINE_TYPE, engineType);
        // Node values only fill gaps: a sourceId, entryId or analysisType already present from the
        // request wins. Both datasourceId and nodeId receive the node's id.
        if (includeInternalFields) {
            final DataCenterNodeBean node = resolveAndPrepareDataCenterNode(resource, userAuthority);
            if (node != null) {
                putString(resource, FIELD_DATASOURCE_ID, node.getId());
                putString(resource, FIELD_NODE_ID, node.getId());
                putString(resource, FIELD_NODE_TYPE, node.getNodeType());
                // Only putString writes this key in this method, and it stores strings, so the
                // cast holds.
                if (StringUtils.isEmpty((String) resource.get(FIELD_SOURCE_ID))) {
                    putString(resource, FIELD_SOURCE_ID, node.getSourceId());
                }
                if (StringUtils.isEmpty((String) resource.get(FIELD_ENTRY_ID))) {
                    putString(resource, FIELD_ENTRY_ID, node.getEntryId());
                }
                if (!resource.containsKey(FIELD_ANALYSIS_TYPE) && node.getAnalysisType() != null) {
                    resource.put(FIELD_ANALYSIS_TYPE, node.getAnalysisType());
                }
            }
        }
        return resource;
    }

    /**
     * For types other than dashboard the resolved node is returned at once. For dashboards, the
     * entry id is taken from the request or else from the node, and learning is ensured before
     * returning the same node. Exceptions from the learning service are not caught here, so they
     * reach the caller of normalizeParameters.
     */
    private static DataCenterNodeBean resolveAndPrepareDataCenterNode(final Map<String, Object> resource,
                                                                     final UserAuthority userAuthority) {
        final DataCenterNodeBean node = resolveDataCenterNode(resource);
        if (!TYPE_DASHBOARD.equals(resource.get(FIELD_TYPE))) {
            return node;
        }
        String entryId = stringValue(resource.get(FIELD_ENTRY_ID));
        if (StringUtils.isEmpty(entryId) && node != null) {
            entryId = node.getEntryId();
        }
        if (StringUtils.isEmpty(entryId)) {
            return node;
        }
        final DataCenterNodeBean preparedNode = node;
        ensureDashboardIndexLearned(entryId);
        return preparedNode;
    }


    /**
     * Whether metadata exists decides the outcome. If metadata is present the method returns
     * without learning, and it only logs when the dashboard is not in the preload repository. If
     * metadata is absent the dashboard is learned whatever its preload state.
     */
    private static void ensureDashboardIndexLearned(final String entryId) {
        if (StringUtils.isEmpty(entryId)) {
            return;
        }
        final boolean preloaded = dashboardPreloadNodeExists(entryId);
        if (dashboardMetadataExists(entryId)) {
            if (!preloaded) {
                FineLoggerFactory.getLogger()
                        .info("[AgentChatBiResource] Selected dashboard metadata is ready outside preload center, entryId={}", entryId);
            }
            return;
        }
        FineLoggerFactory.getLogger()
                .info("[AgentChatBiResource] Learn selected dashboard resource before agent run, entryId={}, preloaded={}",
                        entryId, preloaded);
        final List<String> entryIds = Collections.singletonList(entryId);
        final DashboardLearningService dashboardLearningService = ConversationContext.getBean(DashboardLearningService.class);
        // Readiness is checked before learning is started for the single entry id.
        dashboardLearningService.checkReady();
        dashboardLearningService.learn(entryIds);
    }

    /**
     * Any failure while looking up the preload node counts as not preloaded; that value is only
     * used for logging.
     */
    private static boolean dashboardPreloadNodeExists(final String entryId) {
        try {
            return ConversationContext.getBean(DashboardPreloadNodeRepo.class).getById(entryId).isPresent();
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .info("[AgentChatBiResource] Check dashboard preload node failed, entryId={}", entryId);
            return false;
        }
    }

    /**
     * A null list, an empty list or a failed lookup all count as missing metadata, which leads the
     * caller to start learning.
     */
    private static boolean dashboardMetadataExists(final String entryId) {
        try {
            final DashboardMetaService dashboardMetaService = ConversationContext.getBean(DashboardMetaService.class);
            final List<SubjectResourceMetaInfo> metaInfos = dashboardMetaService.getMetaInfoListByEntryId(entryId);
            return metaInfos != null && !metaInfos.isEmpty();
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .info("[AgentChatBiResource] Check dashboard metadata failed, entryId={}", entryId);
            return false;
        }
    }

    /**
     * Lookup runs in three steps, and each candidate must carry the expected node type. The first
     * step is by id. The second is by unique key, using sourceId or else id, plus entryId. The
     * third scans every node of that type. For example, a metricSet with id "m1" and no sourceId
     * first tries getById("m1"), then getByUniqueKey("m1", entryId). Any exception is logged and
     * yields null.
     */
    private static DataCenterNodeBean resolveDataCenterNode(final String type, final String id, final String sourceId,
                                                            final String entryId) {
        final String expectedNodeType = toNodeType(type);
        if (StringUtils.isEmpty(expectedNodeType)) {
            return null;
        }
        try {
            final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);
            final DataCenterNodeBean byId = StringUtils.isEmpty(id) ? null : dataCenterService.getById(id);
            if (matchesNodeType(byId, expectedNodeType)) {
                return byId;
            }
            final String resolvedSourceId = StringUtils.isNotEmpty(sourceId) ? sourceId : id;
            final DataCenterNodeBean byUniqueKey = resolveByUniqueKey(dataCenterService, resolvedSourceId, entryId);
            if (matchesNodeType(byUniqueKey, expectedNodeType)) {
                return byUniqueKey;
            }
            return findByResourceFields(dataCenterService, expectedNodeType, resolvedSourceId, entryId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .error("[AgentChatBiResource] Failed to resolve BI resource, type={}, id={}", type, id, e);
            return null;
        }
    }

    /**
     * A blank entryId is passed to the unique-key lookup as null.
     */
    private static DataCenterNodeBean resolveByUniqueKey(final DataCenterService dataCenterService, final String sourceId,
                                                         final String entryId) {
        if (StringUtils.isEmpty(sourceId)) {
            return null;
        }
        try {
            return dataCenterService.getByUniqueKey(sourceId, StringUtils.isEmpty(entryId) ? null : entryId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .info("[AgentChatBiResource] Resolve by unique key failed, sourceId={}, entryId={}", sourceId, entryId);
            return null;
        }
    }

    /**
     * Returns the first node of the type whose sourceId and entryId match. A blank criterion
     * matches any value, but when both are blank it returns null rather than an arbitrary node.
     * NodeType.valueOf receives a name produced by toNodeType, so the constant exists.
     */
    private static DataCenterNodeBean findByResourceFields(final DataCenterService dataCenterService, final String expectedNodeType,
                                                           final String sourceId, final String entryId) {
        if (StringUtils.isEmpty(sourceId) && StringUtils.isEmpty(entryId)) {
            return null;
        }
        final NodeType nodeType = NodeType.valueOf(expectedNodeType);
        for (DataCenterNodeBean node : dataCenterService.getByType(nodeType, null)) {
            if (!matchesNodeType(node, expectedNodeType)) {
                continue;
            }
            final boolean sourceMatches = StringUtils.isEmpty(sourceId) || StringUtils.equals(sourceId, node.getSourceId());
            final boolean entryMatches = StringUtils.isEmpty(entryId) || StringUtils.equals(entryId, node.getEntryId());
            if (sourceMatches && entryMatches) {
                return node;
            }
        }
        return null;
    }

    private static boolean matchesNodeType(final DataCenterNodeBean node, final String expectedNodeType) {
        return node != null && StringUtils.equals(expectedNodeType, node.getNodeType());
    }

    private static boolean isSupportedType(final String type) {
        return TYPE_SUBJECT.equals(type) || TYPE_DASHBOARD.equals(type)
                || TYPE_METRIC_SET.equals(type) || TYPE_BI_CATALOG_TABLE.equals(type);
    }

    /**
     * Maps a request type string to a NodeType constant name and returns null for anything else,
     * which stops resolution.
     */
    private static String toNodeType(final String type) {
        if (TYPE_SUBJECT.equals(type)) {
            return NodeType.SUBJECT.name();
        }
        if (TYPE_DASHBOARD.equals(type)) {
            return NodeType.DASHBOARD.name();
        }
        if (TYPE_METRIC_SET.equals(type)) {
            return NodeType.METRIC_SET.name();
        }
        if (TYPE_BI_CATALOG_TABLE.equals(type)) {
            return NodeType.BI_CATALOG_TABLE.name();
        }
        return null;
    }

    /**
     * Skips null and empty values, so absent fields are left out of the map rather than stored as
     * null.
     */
    private static void putString(final Map<String, Object> target, final String key, final String value) {
        if (StringUtils.isNotEmpty(value)) {
            target.put(key, value);
        }
    }

    private static void putInteger(final Map<String, Object> target, final String key, final Integer value) {
        if (value != null) {
            target.put(key, value);
        }
    }

    /**
     * Any non-string value, including a number, and any blank string become null; other strings
     * are returned trimmed.
     */
    private static String stringValue(final Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        final String text = ((String) value).trim();
        return StringUtils.isEmpty(text) ? null : text;
    }

    /**
     * A Number is truncated by intValue, so 2.7 becomes 2. A string is parsed after trimming, so "
     * 3 " becomes 3, while "x" is logged and yields null.
     */
    private static Integer integerValue(final Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String && !StringUtils.isEmpty(((String) value).trim())) {
            try {
                return Integer.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                FineLoggerFactory.getLogger().info("[AgentChatBiResource] Ignore invalid analysisType={}", value);
            }
        }
        return null;
    }
}
