/*
 * Payload contract for skill results; each implementation supplies a summary string.
 */
package com.solberix.plugin.dora.agent.core.session;

public interface SkillResultData {
    String toSummary();
}
