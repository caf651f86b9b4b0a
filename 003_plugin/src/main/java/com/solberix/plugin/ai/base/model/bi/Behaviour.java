/*
 * Marker subtype of AiModel, inheriting its modelType-based type resolution.
 */
package com.solberix.plugin.ai.base.model.bi;

public interface Behaviour extends AiModel {
}
