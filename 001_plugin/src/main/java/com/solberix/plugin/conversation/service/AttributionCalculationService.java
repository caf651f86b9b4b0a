package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;

public interface AttributionCalculationService {
    /**
     * 归因分析
     */
    AttributionSortedTablesDTO getAttributionTables(String queryId, String chatSessionId, UserAuthority userAuthority);

    /**
     * Like getAttributionTables, this is keyed by query id within a chat session.
     */
    AttributionSortedTablesDTO getCombinedDimensionAttributionTables(String queryId, String chatSessionId, UserAuthority userAuthority);
}
