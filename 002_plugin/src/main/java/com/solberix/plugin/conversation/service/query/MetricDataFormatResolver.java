/*
 * Picks, for one model of a subject schema, the metric data formats set on preloaded fields, keyed
 * by field id. It finds the model by id, collects the ids of that model's tables, and keeps only
 * the field configs that have a format and whose table belongs to that model.
 */
package com.solberix.plugin.conversation.service.query;

import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class MetricDataFormatResolver {

    private MetricDataFormatResolver() {
    }

    public static Map<String, MetricDataFormatBean> resolve(SubjectSchemaBean schema, String modelId,
                                                            List<PreLoadFieldConfigDTO> fieldConfigs) {
        // Missing schema, model list or configs gives an immutable empty map, so callers must not
        // add to the result.
        if (schema == null || schema.getModels() == null || fieldConfigs == null || fieldConfigs.isEmpty()) {
            return Collections.emptyMap();
        }
        // Null models are skipped; if no model id matches, the check below returns an empty map.
        SubjectModelSchemaBean model = schema.getModels().stream()
                .filter(m -> m != null && StringUtils.equals(modelId, m.getModelId()))
                .findFirst()
                .orElse(null);
        if (model == null || model.getTables() == null) {
            return Collections.emptyMap();
        }
        // Tables that are null or have an empty id are left out, so configs pointing at them never
        // match.
        Set<String> tableIds = model.getTables().stream()
                .filter(table -> table != null && StringUtils.isNotEmpty(table.getTableId()))
                .map(TableSchemaBean::getTableId)
                .collect(Collectors.toSet());
        Map<String, MetricDataFormatBean> formats = new HashMap<>();
        for (PreLoadFieldConfigDTO config : fieldConfigs) {
            // A config whose table belongs to another model is dropped, even when its field has a
            // format.
            if (config != null && config.getMetricDataFormat() != null && tableIds.contains(config.getTableId())) {
                // A later config with the same field id overwrites an earlier one: two configs for
                // field f1, both in this model's tables, leave only the second one's format.
                formats.put(config.getFieldId(), config.getMetricDataFormat().toBean());
            }
        }
        return formats;
    }
}
