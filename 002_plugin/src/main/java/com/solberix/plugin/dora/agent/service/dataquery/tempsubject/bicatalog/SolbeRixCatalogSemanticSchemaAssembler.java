/*
 * Builds the semantic schema exposed for a temporary BI catalog subject, starting from a copy of
 * the context's runtime schema. When the session schema is loaded, the copy is only sanitized;
 * otherwise the stable schema is filtered against it. The result takes the context's subject id
 * and name, and its models are then checked against the context's mappings before it is returned.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.SolbeRixCatalogSemanticSchemaFilter;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class SolbeRixCatalogSemanticSchemaAssembler {
	private final SolbeRixCatalogSemanticSchemaFilter schemaFilter = new SolbeRixCatalogSemanticSchemaFilter();

	public SubjectSchemaBean assemble(
			BiCatalogTempSubjectContext context,
			SubjectSchemaBean stableSchema
	) {
		if (context == null) {
			throw new IllegalArgumentException("BI catalog context is required");
		}
		// Throws IllegalStateException if the context's runtime schema was never initialized.
		SubjectSchemaBean runtimeSchema = context.copyRuntimeSchema();
		SubjectSchemaBean semanticSchema = context.isSessionSchemaLoaded()
				? schemaFilter.sanitize(runtimeSchema)
				: schemaFilter.filter(stableSchema, runtimeSchema);
		// A null result from the filter means nothing is authorized, which is reported as a
		// SecurityException, not an empty schema.
		if (semanticSchema == null) {
			throw new SecurityException("No authorized BI catalog schema is available");
		}
		semanticSchema.setSubjectId(context.getAiSubjectId());
		semanticSchema.setSubjectName(context.getTempSubjectName());
		validateMappings(context.getModelMappings(), semanticSchema, context.isSessionSchemaLoaded());
		return semanticSchema;
	}

	/**
	 * Every model must be non-null with a unique, non-blank id, and actual ids must be a subset of
	 * the mapped ids. In session mode they must match exactly. With mappings {m1, m2}, a schema
	 * holding only m1 passes in filter mode but fails in session mode, and a schema holding m1 and
	 * m3 fails in both.
	 */
	private void validateMappings(
			List<BiCatalogMapping> mappings,
			SubjectSchemaBean schema,
			boolean requireExactMatch
	) {
		if (CollectionUtils.isEmpty(mappings) || CollectionUtils.isEmpty(schema.getModels())) {
			throw new SecurityException("No authorized BI catalog models are available");
		}
		// Mappings with a blank semantic model id add nothing to the expected set.
		Set<String> expectedModelIds = mappings.stream()
				.map(BiCatalogMapping::getSemanticModelId)
				.filter(StringUtils::isNotBlank)
				.collect(Collectors.toSet());
		Set<String> actualModelIds = new HashSet<>();
		for (SubjectModelSchemaBean model : schema.getModels()) {
			if (model == null
					|| StringUtils.isBlank(model.getModelId())
					|| !actualModelIds.add(model.getModelId())) {
				throw new IllegalStateException("BI catalog semantic model mapping is invalid");
			}
		}
		if (!expectedModelIds.containsAll(actualModelIds)
				|| (requireExactMatch && !actualModelIds.equals(expectedModelIds))) {
			throw new IllegalStateException("BI catalog semantic schema does not match requested resources");
		}
	}
}
