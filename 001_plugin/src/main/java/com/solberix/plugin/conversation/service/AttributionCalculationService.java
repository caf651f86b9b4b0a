package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;

public interface AttributionCalculationService {
    /**
     * 归因分析
     */
    AttributionSortedTablesDTO getAttributionTables(String sessionId, String querySentence, UserAuthority userAuthority);

    /**
     * dimensionIds is a single String, not a list. This attribution is keyed by subject, while
     * getAttributionTables is keyed by session.
     */
    AttributionSortedTablesDTO getCombinedDimensionAttributionTables(String dimensionIds, String subjectId, UserAuthority userAuthority);
}
