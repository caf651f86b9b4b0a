package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Field config overrides of metric sets, one per table/field pair of a metric set. A later save
 * for the same pair replaces the earlier one. Kept in memory.
 */
@AutoBind
public class MetricSetFieldConfigStore {

    private final Map<String, Map<String, PreLoadFieldConfigDTO>> overrides = new ConcurrentHashMap<>();

    /**
     * @return the overrides of the metric set, in save order; empty when there are none
     */
    public List<PreLoadFieldConfigDTO> getOverrides(String metricSetId) {
        Map<String, PreLoadFieldConfigDTO> configs = metricSetId == null ? null : overrides.get(metricSetId);
        if (configs == null) {
            return Collections.emptyList();
        }
        synchronized (configs) {
            return new ArrayList<>(configs.values());
        }
    }

    public void saveOverride(String metricSetId, PreLoadFieldConfigDTO fieldConfig) {
        if (metricSetId == null || fieldConfig == null) {
            throw new IllegalArgumentException("metricSetId and fieldConfig are required");
        }
        Map<String, PreLoadFieldConfigDTO> configs = overrides.computeIfAbsent(metricSetId,
                k -> new LinkedHashMap<>());
        synchronized (configs) {
            configs.put(fieldConfig.getTableId() + "\u0000" + fieldConfig.getFieldId(), fieldConfig);
        }
    }
}
