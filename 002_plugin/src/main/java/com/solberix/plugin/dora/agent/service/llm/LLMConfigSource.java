/*
 * Selects whether resolveCheckConfig loads stored settings or uses request-supplied ones.
 */
package com.solberix.plugin.dora.agent.service.llm;

public enum LLMConfigSource {
    PERSISTED,
    DRAFT
}
