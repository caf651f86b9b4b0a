/*
 * Contract for recommended cards, by user authority, by session or for dashboards. It also
 * suggests follow-up questions after an interpretation result.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;

import java.util.List;

public interface CardRecommendService {
    List<RecommendCardDTO> recommendCards(UserAuthority userAuthority);

     List<RecommendCardDTO> recommendCards(String sessionId);

    List<String> recommendInterpretQuestions(UserAuthority userAuthority, String queryId, String query, String chatSessionId, String interpretResult);

    List<RecommendCardDTO> recommendDashboardCards();
}
