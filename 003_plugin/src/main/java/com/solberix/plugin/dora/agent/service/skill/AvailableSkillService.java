/*
 * Single-method contract that returns the available skill DTOs for a given locale.
 */
package com.solberix.plugin.dora.agent.service.skill;

import com.solberix.plugin.dora.agent.service.dto.AvailableSkillDTO;

import java.util.List;
import java.util.Locale;

public interface AvailableSkillService {

    List<AvailableSkillDTO> getAvailableSkills(Locale locale);
}
