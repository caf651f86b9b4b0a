/*
 * Holds the runtime and semantic schemas of a temporary BI catalog subject, each set at most once
 * and then read only through copies. Each initialize method rejects a null schema or a second call
 * and stores the result of clone() rather than the caller's object. Each copy method throws
 * IllegalStateException until its schema is set, then returns a fresh clone(). All methods
 * synchronize on the instance, so the set-once checks and the reads cannot interleave.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;

public final class BiCatalogTempSubjectContext extends DoraTempSubjectContext<BiCatalogMapping> {
	private SubjectSchemaBean runtimeSchema;
	private SubjectSchemaBean semanticSchema;

	public synchronized void initializeRuntimeSchema(SubjectSchemaBean schema) {
		if (runtimeSchema != null) {
			throw new IllegalStateException("BI catalog runtime schema has already been initialized");
		}
		if (schema == null) {
			throw new IllegalArgumentException("BI catalog runtime schema is required");
		}
		runtimeSchema = schema.clone();
	}

	public synchronized void initializeSemanticSchema(SubjectSchemaBean schema) {
		if (semanticSchema != null) {
			throw new IllegalStateException("BI catalog semantic schema has already been initialized");
		}
		if (schema == null) {
			throw new IllegalArgumentException("BI catalog semantic schema is required");
		}
		semanticSchema = schema.clone();
	}

	public synchronized SubjectSchemaBean copyRuntimeSchema() {
		if (runtimeSchema == null) {
			throw new IllegalStateException("BI catalog runtime schema is not initialized");
		}
		return runtimeSchema.clone();
	}

	public synchronized SubjectSchemaBean copySemanticSchema() {
		if (semanticSchema == null) {
			throw new IllegalStateException("BI catalog semantic schema is not initialized");
		}
		return semanticSchema.clone();
	}

	/**
	 * Lets callers test for the semantic schema first, because copySemanticSchema throws when it
	 * is absent.
	 */
	public synchronized boolean hasSemanticSchema() {
		return semanticSchema != null;
	}
}
