/*
 * Skill kinds; the emitter sends the constant's name as a message's skillType.
 */
package com.solberix.plugin.dora.agent.core.message;

@Deprecated
public enum MessageSkillType {
    DATA_QUERY,
    CODE_GENERATION,
    REPORT_GENERATION,
    ECHARTS_GENERATION,
    DASHBOARD_SEARCH,
    FRONTEND_DESIGN,
    FINE_REPORT
}
