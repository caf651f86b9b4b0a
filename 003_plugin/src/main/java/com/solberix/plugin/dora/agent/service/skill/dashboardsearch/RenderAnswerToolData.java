/*
 * Lombok data holder that pairs an answer text with a primary retrieval result and a list of
 * candidate results. Because the all-args constructor is package-private, code outside this
 * package builds instances through the builder.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalResultDTO;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class RenderAnswerToolData {
    private String answer;
    private RetrievalResultDTO primaryResult;
    private List<RetrievalResultDTO> candidates;
}
