/*
 * Wraps the data-center MetricSet provider (API V1) in a service whose public methods each first
 * require a non-null UserAuthority. Each batch method normalizes the requested IDs, sends one
 * request to the provider, indexes the returned items by metric-set ID, and then walks the
 * requested IDs so the result map follows request order. Structure loading either fails fast or
 * skips failed entries with an error log. Availability checks turn a missing answer into an
 * unavailable "CHECK_FAILED" entry, and dimension-value lookups keep only fields returned without
 * an error code. The provider reference is the only state.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

import com.fanruan.datacenter.provider.api.DCAPIVersion;
import com.fanruan.datacenter.provider.api.DataCenterProviderManager;
import com.fanruan.datacenter.provider.api.bean.resource.folder.DCSimpleFolderBean;
import com.fanruan.datacenter.provider.api.metricset.MetricSetApiProvider;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetAuthorityCheckRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetAuthorityCheckResponseBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetAuthorityResultBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetDimensionFieldValuesBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetDimensionValuesRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetDimensionValuesResponseBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBatchRequestBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBatchResponseBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureBean;
import com.fanruan.datacenter.provider.api.metricset.bean.DCMetricSetStructureResultBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Provider-backed MetricSet access for Dora AI Agent.
 */
@AutoBind
@Conditional(MetricSetCondition.class)
public class MetricSetProviderService {

    /**
     * Error code the provider uses when the user may not read a metric set; the strict structure
     * path turns it into MetricSetNoAuthorityException instead of a generic IllegalStateException.
     */
    private static final String NO_AUTH_ERROR_CODE = "NO_AUTH";
    /**
     * Sent as limitPerField on every dimension-value request, so a single request never asks for
     * more than this many values per field.
     */
    private static final int DIMENSION_VALUE_LIMIT = 10_000;

    private final MetricSetApiProvider provider;

    public MetricSetProviderService() {
        // Resolves the V1 provider from DataCenterProviderManager; if none is registered, the
        // constructor below throws and the service cannot be built.
        this(DataCenterProviderManager.metricSetApi(DCAPIVersion.V1));
    }

    /**
     * A null provider is rejected here, so no later method has to check it.
     */
    MetricSetProviderService(MetricSetApiProvider provider) {
        if (provider == null) {
            throw new IllegalStateException("MetricSet provider V1 is unavailable");
        }
        this.provider = provider;
    }

    /**
     * Returns the provider's catalog tree unchanged once the authority check passes.
     */
    public DCSimpleFolderBean getCatalogTree(UserAuthority userAuthority) throws FineEngineException {
        requireAuthority(userAuthority);
        return provider.getMetricSetDataCatalogTree(userAuthority);
    }

    /**
     * Strict variant: any missing, unauthorized or failed structure throws, so a returned map
     * holds every normalized requested ID.
     */
    public Map<String, DCMetricSetStructureBean> getStructures(List<String> metricSetIds, UserAuthority userAuthority) {
        return getStructures(metricSetIds, userAuthority, false);
    }

    /**
     * Lenient variant: failed entries are logged and left out, so the map may hold fewer entries
     * than were requested.
     */
    Map<String, DCMetricSetStructureBean> getAvailableStructures(List<String> metricSetIds, UserAuthority userAuthority) {
        return getStructures(metricSetIds, userAuthority, true);
    }

    private Map<String, DCMetricSetStructureBean> getStructures(List<String> metricSetIds,
                                                                UserAuthority userAuthority,
                                                                boolean skipFailedResults) {
        requireAuthority(userAuthority);
        List<String> requestedIds = normalizeIds(metricSetIds);
        if (requestedIds.isEmpty()) {
            // Returns an immutable empty map when no usable ID remains, without calling the
            // provider.
            return Collections.emptyMap();
        }

        DCMetricSetStructureBatchRequestBean request = new DCMetricSetStructureBatchRequestBean();
        request.setMetricSetIds(requestedIds);
        DCMetricSetStructureBatchResponseBean response = provider.getMetricSetsStructure(request, userAuthority);
        Map<String, DCMetricSetStructureResultBean> resultsById = new LinkedHashMap<>();
        // Items with a null or blank ID are ignored. A repeated ID throws even in skip mode
        // because put returns the earlier item: for items [A, B, A], the third put returns A and
        // the check fails.
        if (response != null && CollectionUtils.isNotEmpty(response.getItems())) {
            for (DCMetricSetStructureResultBean item : response.getItems()) {
                if (item != null && StringUtils.isNotBlank(item.getMetricSetId())
                        && resultsById.put(item.getMetricSetId(), item) != null) {
                    throw new IllegalStateException("Duplicate MetricSet structure result: " + item.getMetricSetId());
                }
            }
        }

        Map<String, DCMetricSetStructureBean> structures = new LinkedHashMap<>();
        // Looping over the requested IDs, not the response, drops any extra items the provider
        // returns and keeps the request order.
        for (String requestedId : requestedIds) {
            DCMetricSetStructureResultBean result = resultsById.get(requestedId);
            if (result == null) {
                if (skipFailedResults) {
                    logSkippedStructure(requestedId, "MISSING_RESULT");
                    continue;
                }
                throw new IllegalStateException("Missing MetricSet structure result: " + requestedId);
            }
            // Checked before the generic error branch so that lack of authority surfaces as its
            // own exception type.
            if (StringUtils.equals(NO_AUTH_ERROR_CODE, result.getErrorCode())) {
                if (skipFailedResults) {
                    logSkippedStructure(requestedId, result.getErrorCode());
                    continue;
                }
                throw new MetricSetNoAuthorityException(requestedId);
            }
            // A blank error code with a null structure also counts as a failure; in skip mode it
            // is logged with the reason "EMPTY_STRUCTURE".
            if (StringUtils.isNotBlank(result.getErrorCode()) || result.getStructure() == null) {
                if (skipFailedResults) {
                    logSkippedStructure(requestedId, StringUtils.defaultIfBlank(result.getErrorCode(), "EMPTY_STRUCTURE"));
                    continue;
                }
                throw new IllegalStateException("Failed to load MetricSet structure: " + requestedId
                        + ", errorCode=" + result.getErrorCode());
            }
            structures.put(requestedId, result.getStructure());
        }
        return structures;
    }

    private void logSkippedStructure(String requestedId, String errorCode) {
        // Skips are logged at error level although loading continues.
        FineLoggerFactory.getLogger().error(
                "[MetricSetProviderService] Skip MetricSet preload because structure loading failed, "
                        + "metricSetId={}, errorCode={}",
                requestedId, errorCode);
    }

    /**
     * Single-ID gate built on getAvailability. A blank ID fails before the authority check; a null
     * authority then fails inside getAvailability with SecurityException.
     */
    public void requireUsable(String metricSetId, UserAuthority userAuthority) {
        if (StringUtils.isBlank(metricSetId)) {
            throw new IllegalArgumentException("metricSetId is required");
        }
        MetricSetAvailability availability = getAvailability(
                Collections.singletonList(metricSetId), userAuthority).get(metricSetId);
        if (availability == null) {
            throw new IllegalStateException("Missing MetricSet authority result: " + metricSetId);
        }
        // The message carries the reason, for example "CHECK_FAILED" when the provider sent no
        // entry for this ID.
        if (!availability.isAvailable()) {
            throw new SecurityException("MetricSet is not usable: " + metricSetId
                    + ", errorCode=" + availability.getUnavailableReason());
        }
    }

    public Map<String, MetricSetAvailability> getAvailability(List<String> metricSetIds, UserAuthority userAuthority) {
        requireAuthority(userAuthority);
        List<String> requestedIds = normalizeIds(metricSetIds);
        if (requestedIds.isEmpty()) {
            return Collections.emptyMap();
        }

        DCMetricSetAuthorityCheckRequestBean request = new DCMetricSetAuthorityCheckRequestBean();
        request.setMetricSetIds(requestedIds);
        // The field list is empty, so only metric-set IDs are put in the authority request.
        request.setFields(Collections.emptyList());
        DCMetricSetAuthorityCheckResponseBean response = provider.checkMetricSetsAuthority(request, userAuthority);
        Map<String, DCMetricSetAuthorityResultBean> resultsById = new LinkedHashMap<>();
        if (response != null && CollectionUtils.isNotEmpty(response.getMetricSets())) {
            // Unlike structure loading, a repeated ID is not an error here; the last result for
            // that ID wins.
            for (DCMetricSetAuthorityResultBean result : response.getMetricSets()) {
                if (result != null && StringUtils.isNotBlank(result.getMetricSetId())) {
                    resultsById.put(result.getMetricSetId(), result);
                }
            }
        }
        Map<String, MetricSetAvailability> availabilityById = new LinkedHashMap<>();
        // Every normalized requested ID gets an entry. isUsable and the error code are copied as
        // given, so an available entry may still carry an error code.
        for (String requestedId : requestedIds) {
            DCMetricSetAuthorityResultBean result = resultsById.get(requestedId);
            availabilityById.put(requestedId, result == null
                    ? MetricSetAvailability.unavailable("CHECK_FAILED")
                    : new MetricSetAvailability(result.isUsable(), result.getErrorCode()));
        }
        return availabilityById;
    }

    /**
     * metricSetId is passed through unchecked. The result is keyed by the field IDs the provider
     * returns, not checked against the request.
     */
    public Map<String, List<Object>> getDimensionValues(String metricSetId,
                                                        List<String> fieldIds,
                                                        UserAuthority userAuthority) throws FineEngineException {
        requireAuthority(userAuthority);
        List<String> requestedFieldIds = normalizeIds(fieldIds);
        // Returns an immutable empty map for no field IDs. Otherwise the result is a new mutable
        // map, even when the response is empty.
        if (requestedFieldIds.isEmpty()) {
            return Collections.emptyMap();
        }
        DCMetricSetDimensionValuesRequestBean request = new DCMetricSetDimensionValuesRequestBean();
        request.setMetricSetId(metricSetId);
        request.setFieldIds(requestedFieldIds);
        request.setLimitPerField(DIMENSION_VALUE_LIMIT);
        DCMetricSetDimensionValuesResponseBean response = provider.getMetricSetDimensionValues(request, userAuthority);
        Map<String, List<Object>> valuesByFieldId = new LinkedHashMap<>();
        if (response == null || CollectionUtils.isEmpty(response.getFields())) {
            return valuesByFieldId;
        }
        // Fields with a blank ID or any error code are dropped silently, so a missing key means
        // the field failed or was not returned. A repeated field ID keeps the last entry.
        for (DCMetricSetDimensionFieldValuesBean field : response.getFields()) {
            if (field != null && StringUtils.isNotBlank(field.getFieldId())
                    && StringUtils.isBlank(field.getErrorCode())) {
                // Values are copied into a new list; null values become an immutable empty list.
                valuesByFieldId.put(field.getFieldId(), field.getValues() == null
                        ? Collections.emptyList()
                        : new ArrayList<>(field.getValues()));
            }
        }
        return valuesByFieldId;
    }

    /**
     * Drops null and blank IDs and duplicates while keeping first-seen order: ["a", " ", "b", "a",
     * null] becomes ["a", "b"].
     */
    private List<String> normalizeIds(List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String id : ids) {
            if (StringUtils.isNotBlank(id)) {
                result.add(id);
            }
        }
        return new ArrayList<>(result);
    }

    private void requireAuthority(UserAuthority userAuthority) {
        if (userAuthority == null) {
            throw new SecurityException("user authority is required for MetricSet API");
        }
    }

    /**
     * Immutable answer for one metric set. unavailableReason holds the provider's error code or
     * "CHECK_FAILED", and it can be non-null even when available is true.
     */
    public static final class MetricSetAvailability {
        private final boolean available;
        private final String unavailableReason;

        private MetricSetAvailability(boolean available, String unavailableReason) {
            this.available = available;
            this.unavailableReason = unavailableReason;
        }

        /**
         * The only public way to create an instance; available results are built only inside the
         * service.
         */
        public static MetricSetAvailability unavailable(String reason) {
            return new MetricSetAvailability(false, reason);
        }

        public boolean isAvailable() {
            return available;
        }

        public String getUnavailableReason() {
            return unavailableReason;
        }
    }
}
