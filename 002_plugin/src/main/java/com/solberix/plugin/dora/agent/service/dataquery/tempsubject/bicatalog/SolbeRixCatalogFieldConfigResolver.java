/*
 * Turns stored metric-format overrides, keyed by stable field ids, into runtime preload field
 * configs for one temporary BI catalog subject. resolve walks the context's model mappings, finds
 * each mapping's runtime table in the given runtime schema, and indexes that table's fields by
 * stable id. It then translates each override whose table id equals the mapping's datasource id,
 * remapping any referenced dimension fields from stable to runtime ids. An override naming an
 * absent field is only skipped with an info log. A wrong field type, duplicate stable ids or an
 * incomplete attribute logs an error and throws BiCatalogFieldConfigInvalidException, so no
 * partial list is returned.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.common.AdditiveType;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.preload.IndexAttributeDTO;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.BiCatalogFieldConfigStore;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.BiCatalogFieldIdUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@AutoBind
public class SolbeRixCatalogFieldConfigResolver {
	private final BiCatalogFieldConfigStore fieldConfigStore;

	/**
	 * Takes the store from ConversationContext; the package-private constructor below lets a store
	 * be passed in directly.
	 */
	public SolbeRixCatalogFieldConfigResolver() {
		this(ConversationContext.getBean(BiCatalogFieldConfigStore.class));
	}

	SolbeRixCatalogFieldConfigResolver(BiCatalogFieldConfigStore fieldConfigStore) {
		this.fieldConfigStore = fieldConfigStore;
	}

	/**
	 * Results follow mapping order, then the store's order within each mapping; if no override
	 * qualifies the list is empty.
	 */
	public List<PreLoadFieldConfigDTO> resolve(
			BiCatalogTempSubjectContext context,
			SubjectSchemaBean runtimeSchema
	) {
		List<PreLoadFieldConfigDTO> result = new ArrayList<>();
		for (BiCatalogMapping mapping : context.getModelMappings()) {
			// A mapping without a datasource id has no override key to look up, so it is skipped.
			if (mapping == null || StringUtils.isBlank(mapping.getDatasourceId())) {
				continue;
			}
			// Throws IllegalStateException when the runtime table cannot be found, unlike an
			// absent field, which is only skipped.
			TableSchemaBean runtimeTable = findRuntimeTable(runtimeSchema, mapping);
			Map<String, TableFieldDataBean> fieldsByStableId = indexFields(runtimeTable, mapping.getDatasourceId());
			for (PreLoadFieldConfigDTO config : fieldConfigStore.getOverrides(mapping.getDatasourceId())) {
				// The metric format is the value carried into the runtime config, so an override
				// without one contributes nothing.
				if (config == null || config.getMetricDataFormat() == null) {
					continue;
				}
				// Entries are fetched by datasource id, but any entry whose own table id differs
				// is still dropped.
				if (!StringUtils.equals(mapping.getDatasourceId(), config.getTableId())) {
					continue;
				}
				TableFieldDataBean runtimeField = fieldsByStableId.get(config.getFieldId());
				if (runtimeField == null) {
					FineLoggerFactory.getLogger().info(
							"BI catalog field format skipped because runtime field is absent, datasourceId={}, fieldId={}",
							mapping.getDatasourceId(),
							config.getFieldId()
					);
					continue;
				}
				// The override's field id goes in as both the metric id and the referenced id in
				// the error log.
				if (runtimeField.getFieldType() != FieldType.Metric) {
					logInvalidReference(mapping.getDatasourceId(), config.getFieldId(), config.getFieldId());
					throw new BiCatalogFieldConfigInvalidException();
				}
				// runtimeTable's id equals the mapping's runtime table id, because
				// findRuntimeTable matched on it.
				result.add(toRuntimeConfig(
						mapping.getDatasourceId(),
						runtimeTable.getTableId(),
						runtimeField,
						fieldsByStableId,
						config
				));
			}
		}
		return result;
	}

	private TableSchemaBean findRuntimeTable(
			SubjectSchemaBean schema,
			BiCatalogMapping mapping
	) {
		// Takes the first model containing a table with the mapping's runtime table id; a matching
		// table in a later model is never reached. The error message reports the semantic model
		// id, not the table id searched for.
		SubjectModelSchemaBean model = CollectionUtils.emptyIfNull(schema.getModels()).stream()
				.filter(candidate -> candidate != null && CollectionUtils.emptyIfNull(candidate.getTables()).stream()
						.anyMatch(table -> table != null && StringUtils.equals(table.getTableId(), mapping.getRuntimeTableId())))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException(
						"BI catalog runtime model is absent: " + mapping.getSemanticModelId()
				));
		// Second pass over the chosen model to return the matching table itself.
		return CollectionUtils.emptyIfNull(model.getTables()).stream()
				.filter(table -> table != null && StringUtils.equals(table.getTableId(), mapping.getRuntimeTableId()))
				.findFirst()
				.orElseThrow(() -> new IllegalStateException(
						"BI catalog runtime table is absent: " + mapping.getRuntimeTableId()
				));
	}

	/**
	 * Fields without field data or an inner field object cannot yield a stable id and are left out
	 * of the map.
	 */
	private Map<String, TableFieldDataBean> indexFields(TableSchemaBean table, String datasourceId) {
		Map<String, TableFieldDataBean> fieldsByStableId = new HashMap<>();
		for (TableFieldDataBean field : CollectionUtils.emptyIfNull(table.getFields())) {
			if (field == null || field.getFieldData() == null || field.getFieldData().getField() == null) {
				continue;
			}
			// The stable id is derived from the runtime field's id and name, which lets overrides
			// stored under stable ids find their runtime field.
			String stableFieldId = BiCatalogFieldIdUtils.toStableFieldId(
					field.getFieldData().getField().getId(),
					field.getFieldData().getField().getName()
			);
			// Two runtime fields with one stable id would make overrides ambiguous, so this fails
			// the whole resolve; the log has no metric id.
			if (fieldsByStableId.put(stableFieldId, field) != null) {
				logInvalidReference(datasourceId, null, stableFieldId);
				throw new BiCatalogFieldConfigInvalidException();
			}
		}
		return fieldsByStableId;
	}

	private PreLoadFieldConfigDTO toRuntimeConfig(
			String datasourceId,
			String runtimeTableId,
			TableFieldDataBean runtimeField,
			Map<String, TableFieldDataBean> fieldsByStableId,
			PreLoadFieldConfigDTO stableConfig
	) {
		// LIMIT, false, 50, false and false are the same for every config; only the runtime table
		// id, runtime field id, metric format and remapped index attribute vary.
		return new PreLoadFieldConfigDTO(
				runtimeTableId,
				runtimeField.getFieldData().getField().getId(),
				FieldPreLoadType.LIMIT,
				false,
				50,
				stableConfig.getMetricDataFormat(),
				false,
				false,
				toRuntimeIndexAttribute(
						datasourceId,
						stableConfig.getFieldId(),
						fieldsByStableId,
						stableConfig.getIndexAttribute()
				)
		);
	}

	private IndexAttributeDTO toRuntimeIndexAttribute(
			String datasourceId,
			String metricFieldId,
			Map<String, TableFieldDataBean> fieldsByStableId,
			IndexAttributeDTO stableAttribute
	) {
		// No stored attribute means the runtime config carries none either.
		if (stableAttribute == null) {
			return null;
		}
		// An attribute without an additive type cannot be translated and fails the resolve.
		if (stableAttribute.getAdditiveType() == null) {
			logInvalidReference(datasourceId, metricFieldId, null);
			throw new BiCatalogFieldConfigInvalidException();
		}
		// For any type other than SemiAdditive, stored reference lists and the calculate type are
		// discarded: both lists become empty and the calculate type becomes null.
		if (stableAttribute.getAdditiveType() != AdditiveType.SemiAdditive) {
			return new IndexAttributeDTO(
					stableAttribute.getAdditiveType(),
					Collections.emptyList(),
					Collections.emptyList(),
					null
			);
		}
		// A semi-additive metric needs at least one non-additive dimension and a calculate type;
		// window partition fields may be empty or null.
		if (CollectionUtils.isEmpty(stableAttribute.getNonAdditiveDimension())
				|| stableAttribute.getCalculateType() == null) {
			logInvalidReference(datasourceId, metricFieldId, null);
			throw new BiCatalogFieldConfigInvalidException();
		}
		return new IndexAttributeDTO(
				stableAttribute.getAdditiveType(),
				toRuntimeReferenceFieldIds(
						datasourceId,
						metricFieldId,
						stableAttribute.getNonAdditiveDimension(),
						fieldsByStableId
				),
				toRuntimeReferenceFieldIds(
						datasourceId,
						metricFieldId,
						stableAttribute.getWindowPartitionFields(),
						fieldsByStableId
				),
				stableAttribute.getCalculateType()
		);
	}

	/**
	 * Each stable id must resolve to a runtime field of type Dimension or Date, otherwise the
	 * resolve fails; a null list yields an empty one.
	 */
	private List<String> toRuntimeReferenceFieldIds(
			String datasourceId,
			String metricFieldId,
			List<String> stableFieldIds,
			Map<String, TableFieldDataBean> fieldsByStableId
	) {
		// LinkedHashSet keeps first-seen order and drops repeats, so stable ids [a, b, a] become
		// runtime ids [ra, rb].
		Set<String> runtimeFieldIds = new LinkedHashSet<>();
		for (String stableFieldId : CollectionUtils.emptyIfNull(stableFieldIds)) {
			TableFieldDataBean runtimeField = fieldsByStableId.get(stableFieldId);
			if (runtimeField == null
					|| (runtimeField.getFieldType() != FieldType.Dimension
					&& runtimeField.getFieldType() != FieldType.Date)) {
				logInvalidReference(datasourceId, metricFieldId, stableFieldId);
				throw new BiCatalogFieldConfigInvalidException();
			}
			runtimeFieldIds.add(runtimeField.getFieldData().getField().getId());
		}
		return new ArrayList<>(runtimeFieldIds);
	}

	/**
	 * Error-level log; any of the three ids may be null depending on the caller.
	 */
	private void logInvalidReference(
			String datasourceId,
			String metricFieldId,
			String referencedFieldId
	) {
		FineLoggerFactory.getLogger().error(
				"BI catalog metric attribute is invalid, datasourceId={}, metricFieldId={}, referencedFieldId={}",
				datasourceId,
				metricFieldId,
				referencedFieldId
		);
	}
}
