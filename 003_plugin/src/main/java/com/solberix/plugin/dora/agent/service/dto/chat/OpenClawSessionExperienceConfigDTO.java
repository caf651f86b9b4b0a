/*
 * Mutable Lombok data holder for session toggles and question categories.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.Data;

import java.util.List;

@Data
public class OpenClawSessionExperienceConfigDTO {

    /**
     * Boxed Booleans may be null when unset.
     */
    private Boolean multiTurnEnabled;

    private Boolean firstRoundRecommendationEnabled;

    private List<OpenClawQuestionCategoryDTO> categories;
}
