/*
 * Builds DataCenterNodeDTOs from node beans, then sets availability flags and reason codes on
 * three node kinds: BI catalog tables, metric sets and analysis subjects. The result list is
 * index-aligned with the null-filtered bean list, and each enrich step walks both lists by the
 * same index. Each step touches only nodes of its own type. When its service is absent, its call
 * throws, or a node's id is blank or not found, a step marks the affected nodes unavailable with a
 * reason code instead of failing the whole conversion. Collaborators are held in final fields, and
 * any of them may be null.
 */
package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.BiCatalogTableAvailabilityService;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetProviderService;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.agent.service.dto.datacenter.BiCatalogTableAvailabilityDTO;
import com.solberix.plugin.dora.agent.service.dto.datacenter.DataCenterNodeDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Converts data center nodes to DTOs and adds runtime availability state for nodes that require
 * business runtime checks.
 */
@AutoBind
public class DataCenterNodeStatusService {
    /**
     * Reason codes that are written into DataCenterNodeDTO.unavailableReason when a check cannot
     * confirm availability.
     */
    private static final String CHECK_FAILED = "CHECK_FAILED";
    private static final String METRIC_SET_CAPABILITY_UNAVAILABLE =
            "METRIC_SET_CAPABILITY_UNAVAILABLE";
    private static final String SUBJECT_UNAVAILABLE = "SUBJECT_UNAVAILABLE";
    private static final String BI_CATALOG_DATASOURCE_MISSING = "BI_CATALOG_DATASOURCE_MISSING";

    private final MetricSetProviderService metricSetProviderService;
    private final ConversationSubjectService conversationSubjectService;
    private final DatasourceService datasourceService;
    private final BiCatalogTableAvailabilityService biCatalogTableAvailabilityService;

    /**
     * The metric set provider is looked up with getBeanIfPresent, and a null provider is handled
     * by marking every metric set node METRIC_SET_CAPABILITY_UNAVAILABLE.
     */
    public DataCenterNodeStatusService() {
        this(ConversationContext.getBeanIfPresent(MetricSetProviderService.class),
                ConversationContext.getBean(ConversationSubjectService.class),
                ConversationContext.getBean(DatasourceService.class),
                ConversationContext.getBean(BiCatalogTableAvailabilityService.class));
    }

    /**
     * Constructors that omit services pass null for them. A null DatasourceService means BI
     * catalog DTOs are built without a datasource and those nodes end up CHECK_FAILED.
     */
    DataCenterNodeStatusService(MetricSetProviderService metricSetProviderService,
                                ConversationSubjectService conversationSubjectService) {
        this(metricSetProviderService, conversationSubjectService, null, null);
    }

    DataCenterNodeStatusService(MetricSetProviderService metricSetProviderService,
                                ConversationSubjectService conversationSubjectService,
                                DatasourceService datasourceService) {
        this(metricSetProviderService, conversationSubjectService, datasourceService, null);
    }

    DataCenterNodeStatusService(MetricSetProviderService metricSetProviderService,
                                ConversationSubjectService conversationSubjectService,
                                DatasourceService datasourceService,
                                BiCatalogTableAvailabilityService biCatalogTableAvailabilityService) {
        this.metricSetProviderService = metricSetProviderService;
        this.conversationSubjectService = conversationSubjectService;
        this.datasourceService = datasourceService;
        this.biCatalogTableAvailabilityService = biCatalogTableAvailabilityService;
    }

    /**
     * DTOs are created first, then the three enrich steps overwrite availability. Because each
     * step filters by its own node type, no step undoes another's result.
     */
    public List<DataCenterNodeDTO> toDTOs(List<DataCenterNodeBean> beans, UserAuthority userAuthority) {
        if (CollectionUtils.isEmpty(beans)) {
            return Collections.emptyList();
        }

        // Nulls are dropped before any indexing, so validNodes.get(i) and result.get(i) always
        // describe the same node.
        List<DataCenterNodeBean> validNodes = beans.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (validNodes.isEmpty()) {
            return Collections.emptyList();
        }
        // The datasources are loaded once and shared by toDTO and the BI catalog availability
        // check.
        Map<String, DatasourceBean> biCatalogDatasources = loadBiCatalogDatasources(validNodes);
        List<DataCenterNodeDTO> result = validNodes.stream()
                .map(node -> toDTO(node, biCatalogDatasources))
                .collect(Collectors.toCollection(ArrayList::new));
        enrichBiCatalogAvailability(validNodes, result, biCatalogDatasources);
        enrichMetricSetAvailability(validNodes, result, userAuthority);
        enrichSubjectAvailability(validNodes, result);
        return result;
    }

    private void enrichBiCatalogAvailability(List<DataCenterNodeBean> validNodes,
                                             List<DataCenterNodeDTO> result,
                                             Map<String, DatasourceBean> biCatalogDatasources) {
        // Nothing is loaded or checked when there is no BI catalog table node.
        if (validNodes.stream().noneMatch(this::isBiCatalogTable)) {
            return;
        }
        // If either service is missing, no real check is possible, so every BI catalog node
        // becomes CHECK_FAILED.
        if (datasourceService == null || biCatalogTableAvailabilityService == null) {
            markBiCatalogTablesUnavailable(validNodes, result, CHECK_FAILED);
            return;
        }
        Map<String, BiCatalogTableAvailabilityDTO> availabilityById;
        try {
            // Only datasources that were actually loaded are checked. The returned map is looked
            // up by datasource id below.
            availabilityById = biCatalogTableAvailabilityService.getAvailability(biCatalogDatasources.values());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataCenterNodeStatusService] Check BI catalog table availability failed, datasourceIds={}",
                    biCatalogDatasources.keySet(), e);
            markBiCatalogTablesUnavailable(validNodes, result, CHECK_FAILED);
            return;
        }
        // Per node: a blank source id gives CHECK_FAILED; an id whose datasource was not loaded
        // gives BI_CATALOG_DATASOURCE_MISSING; a loaded id with no availability entry gives
        // CHECK_FAILED; otherwise the service's flag and reason are copied as they are.
        for (int i = 0; i < validNodes.size(); i++) {
            DataCenterNodeBean bean = validNodes.get(i);
            if (!isBiCatalogTable(bean)) {
                continue;
            }
            DataCenterNodeDTO node = result.get(i);
            String datasourceId = bean.getSourceId();
            if (StringUtils.isBlank(datasourceId)) {
                setUnavailable(node, CHECK_FAILED);
                continue;
            }
            if (!biCatalogDatasources.containsKey(datasourceId)) {
                setUnavailable(node, BI_CATALOG_DATASOURCE_MISSING);
                continue;
            }
            // A null result map is treated the same as a missing entry.
            BiCatalogTableAvailabilityDTO availability = availabilityById == null ? null : availabilityById.get(datasourceId);
            if (availability == null) {
                setUnavailable(node, CHECK_FAILED);
            } else {
                node.setAvailable(availability.isAvailable());
                node.setUnavailableReason(availability.getUnavailableReason());
            }
        }
    }

    private void enrichMetricSetAvailability(List<DataCenterNodeBean> validNodes,
                                             List<DataCenterNodeDTO> result,
                                             UserAuthority userAuthority) {
        if (validNodes.stream().noneMatch(this::isMetricSet)) {
            return;
        }

        if (metricSetProviderService == null) {
            markMetricSetsUnavailable(validNodes, result, METRIC_SET_CAPABILITY_UNAVAILABLE);
            return;
        }

        // Only distinct, non-blank ids are sent, so a metric set shared by several nodes is
        // queried once.
        List<String> metricSetIds = validNodes.stream()
                .filter(this::isMetricSet)
                .map(DataCenterNodeBean::getSourceId)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
        Map<String, MetricSetProviderService.MetricSetAvailability> availabilityById;
        try {
            // When every id is blank, the provider is not called; applyMetricSetAvailability then
            // gives each metric set node CHECK_FAILED.
            availabilityById = metricSetIds.isEmpty()
                    ? Collections.emptyMap()
                    : metricSetProviderService.getAvailability(metricSetIds, userAuthority);
            if (availabilityById == null) {
                availabilityById = Collections.emptyMap();
            }
            // Applying happens inside the try, so an exception here also sends every metric set
            // node to CHECK_FAILED, overwriting any values already applied.
            applyMetricSetAvailability(validNodes, result, availabilityById);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataCenterNodeStatusService] Check MetricSet availability failed, metricSetIds={}",
                    metricSetIds, e);
            markMetricSetsUnavailable(validNodes, result, CHECK_FAILED);
        }
    }

    private void enrichSubjectAvailability(List<DataCenterNodeBean> validNodes,
                                           List<DataCenterNodeDTO> result) {
        if (validNodes.stream().noneMatch(this::isSubject)) {
            return;
        }

        if (conversationSubjectService == null) {
            markSubjectsUnavailable(validNodes, result);
            return;
        }

        List<String> subjectIds = validNodes.stream()
                .filter(this::isSubject)
                .map(DataCenterNodeBean::getSourceId)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
        List<SimpleSubjectBean> subjects;
        try {
            subjects = subjectIds.isEmpty()
                    ? Collections.emptyList()
                    : conversationSubjectService.getSubjectInfoByIds(subjectIds, UserAuthorityUtil.constructAdminAuthority());
            // A null list becomes an empty set, which makes every subject node with a non-blank id
            // SUBJECT_UNAVAILABLE.
            Set<String> availableSubjectIds = subjects == null
                    ? Collections.emptySet()
                    : subjects.stream()
                    .filter(Objects::nonNull)
                    .map(SimpleSubjectBean::getId)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toSet());
            applySubjectAvailability(validNodes, result, availableSubjectIds);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataCenterNodeStatusService] Check analysis subject availability failed, subjectIds={}",
                    subjectIds, e);
            markSubjectsUnavailable(validNodes, result);
        }
    }

    private void applyMetricSetAvailability(List<DataCenterNodeBean> validNodes,
                                            List<DataCenterNodeDTO> result,
                                            Map<String, MetricSetProviderService.MetricSetAvailability> availabilityById) {
        for (int i = 0; i < validNodes.size(); i++) {
            DataCenterNodeBean bean = validNodes.get(i);
            if (!isMetricSet(bean)) {
                continue;
            }
            // A blank source id, or an id missing from the provider's map, falls back to an
            // unavailable result with CHECK_FAILED.
            MetricSetProviderService.MetricSetAvailability availability = StringUtils.isBlank(bean.getSourceId())
                    ? null
                    : availabilityById.get(bean.getSourceId());
            applyAvailability(result.get(i), availability == null
                    ? MetricSetProviderService.MetricSetAvailability.unavailable(CHECK_FAILED)
                    : availability);
        }
    }

    private void applyAvailability(DataCenterNodeDTO node,
                                   MetricSetProviderService.MetricSetAvailability availability) {
        node.setAvailable(availability.isAvailable());
        node.setUnavailableReason(availability.getUnavailableReason());
    }

    private void markMetricSetsUnavailable(List<DataCenterNodeBean> validNodes,
                                           List<DataCenterNodeDTO> result,
                                           String reason) {
        for (int i = 0; i < validNodes.size(); i++) {
            if (isMetricSet(validNodes.get(i))) {
                result.get(i).setAvailable(false);
                result.get(i).setUnavailableReason(reason);
            }
        }
    }

    private void markBiCatalogTablesUnavailable(List<DataCenterNodeBean> validNodes,
                                                List<DataCenterNodeDTO> result,
                                                String reason) {
        for (int i = 0; i < validNodes.size(); i++) {
            if (isBiCatalogTable(validNodes.get(i))) {
                setUnavailable(result.get(i), reason);
            }
        }
    }

    private void setUnavailable(DataCenterNodeDTO node, String reason) {
        node.setAvailable(false);
        node.setUnavailableReason(reason);
    }

    private void applySubjectAvailability(List<DataCenterNodeBean> validNodes,
                                          List<DataCenterNodeDTO> result,
                                          Set<String> availableSubjectIds) {
        for (int i = 0; i < validNodes.size(); i++) {
            DataCenterNodeBean node = validNodes.get(i);
            if (!isSubject(node)) {
                continue;
            }
            // Example: a source id "s1" that is in the set becomes available with its reason
            // cleared; "s2", not in the set, gets SUBJECT_UNAVAILABLE; a blank id gets
            // CHECK_FAILED.
            boolean available = StringUtils.isNotBlank(node.getSourceId())
                    && availableSubjectIds.contains(node.getSourceId());
            result.get(i).setAvailable(available);
            if (available) {
                result.get(i).setUnavailableReason(null);
            } else if (StringUtils.isBlank(node.getSourceId())) {
                result.get(i).setUnavailableReason(CHECK_FAILED);
            } else {
                result.get(i).setUnavailableReason(SUBJECT_UNAVAILABLE);
            }
        }
    }

    /**
     * Used both when the subject service is missing and when the lookup throws; both cases report
     * CHECK_FAILED.
     */
    private void markSubjectsUnavailable(List<DataCenterNodeBean> validNodes,
                                         List<DataCenterNodeDTO> result) {
        for (int i = 0; i < validNodes.size(); i++) {
            if (isSubject(validNodes.get(i))) {
                result.get(i).setAvailable(false);
                result.get(i).setUnavailableReason(CHECK_FAILED);
            }
        }
    }

    /**
     * The stored node type is compared with the enum's name string. StringUtils.equals returns
     * false for a null node type, so such nodes match none of the three kinds.
     */
    private boolean isMetricSet(DataCenterNodeBean node) {
        return StringUtils.equals(NodeType.METRIC_SET.name(), node.getNodeType());
    }

    private boolean isSubject(DataCenterNodeBean node) {
        return StringUtils.equals(NodeType.SUBJECT.name(), node.getNodeType());
    }

    private boolean isBiCatalogTable(DataCenterNodeBean node) {
        return StringUtils.equals(NodeType.BI_CATALOG_TABLE.name(), node.getNodeType());
    }

    /**
     * Returns an empty map when the service is missing, no BI catalog node has a non-blank source
     * id, or the service returns nothing.
     */
    private Map<String, DatasourceBean> loadBiCatalogDatasources(List<DataCenterNodeBean> validNodes) {
        if (datasourceService == null) {
            return Collections.emptyMap();
        }
        // Collecting into a set sends duplicate source ids only once.
        Set<String> datasourceIds = validNodes.stream()
                .filter(this::isBiCatalogTable)
                .map(DataCenterNodeBean::getSourceId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        if (datasourceIds.isEmpty()) {
            return Collections.emptyMap();
        }
        List<DatasourceBean> datasources = datasourceService.getDatasourcesByIds(datasourceIds);
        // In the empty case, each BI catalog node with a non-blank id later gets
        // BI_CATALOG_DATASOURCE_MISSING, provided both services are present.
        if (CollectionUtils.isEmpty(datasources)) {
            return Collections.emptyMap();
        }
        // Datasources with blank ids are dropped, and if the service returns the same id twice,
        // the first one is kept.
        return datasources.stream()
                .filter(Objects::nonNull)
                .filter(datasource -> StringUtils.isNotBlank(datasource.getId()))
                .collect(Collectors.toMap(DatasourceBean::getId, datasource -> datasource, (left, right) -> left));
    }

    private DataCenterNodeDTO toDTO(DataCenterNodeBean bean, Map<String, DatasourceBean> biCatalogDatasources) {
        // With a datasource service present, a BI catalog DTO is built with its datasource looked
        // up by source id. That lookup yields null when the datasource was not loaded.
        if (datasourceService != null && StringUtils.equals(NodeType.BI_CATALOG_TABLE.name(), bean.getNodeType())) {
            return DataCenterNodeDTO.fromBean(bean, biCatalogDatasources.get(bean.getSourceId()));
        }
        return DataCenterNodeDTO.fromBean(bean);
    }
}
