/*
 * Contract for a source of available skill DTOs for a locale; getOrder defaults to 100.
 */
package com.solberix.plugin.dora.agent.service.skill;

import com.solberix.plugin.dora.agent.service.dto.AvailableSkillDTO;

import java.util.List;
import java.util.Locale;

public interface AvailableSkillProvider {

    default int getOrder() {
        return 100;
    }

    List<AvailableSkillDTO> getAvailableSkills(Locale locale);
}
