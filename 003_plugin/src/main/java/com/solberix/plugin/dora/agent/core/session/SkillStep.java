/*
 * Records one numbered step of a skill run: the tool invoked, its display name and icon, whether
 * it succeeded, and its result message and description.
 */
package com.solberix.plugin.dora.agent.core.session;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SkillStep {
    private int stepNumber;
    private String toolName;
    private String displayName;
    private String icon;
    private boolean success;
    private String resultMessage;
    private String description;
}
