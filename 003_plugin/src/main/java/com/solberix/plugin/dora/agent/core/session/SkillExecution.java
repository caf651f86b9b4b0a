/*
 * Lombok data holder for one skill call, tying the tool call ID and the skill to its input, its
 * result and its run time in milliseconds.
 */
package com.solberix.plugin.dora.agent.core.session;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class SkillExecution {

    private String toolCallId;
    
    private String skillId;
    
    private String skillName;
    
    private SkillInput input;
    
    private SkillResult result;
    
    private Long executionTimeMs;
    
}
