/*
 * Operations on answers already produced inside a chat session: switching or modifying the chart,
 * sorting table results, paging through data, listing a session's queries, and saving queries as a
 * report or a subject. Most calls take a session id and a UserAuthority, and chart changes return
 * an AIResolvedChartDTO.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableRequestDTO;
import com.solberix.plugin.conversation.dto.chat.SortTableResultDTO;
import com.solberix.plugin.conversation.dto.session.SessionQueryDTO;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface ChatOperationService {

    /**
     * Takes the target chart type plus the session id and query id of the answer to change.
     */
    AIResolvedChartDTO changeChartType(ChartType chartType, String chatSessionId, String queryId,UserAuthority userAuthority, IntentionStatus intentionStatus);

    /**
     * queryId may be null. The chart type and intention status come from the caller.
     */
    AIResolvedChartDTO modify(ChartType selectedType, IntentionStatus intentionStatus, Intention intent, String sessionId, UserAuthority userAuthority, @Nullable String queryId);

    /**
     * Sort options arrive in one request DTO and the outcome comes back as a result DTO.
     */
    SortTableResultDTO sort(String sessionId, UserAuthority userAuthority, SortTableRequestDTO sortTableRequest);

    List<SessionQueryDTO> getSessionQuery(String sessionId);

    /**
     * Takes several query ids at once, along with the target folder, a subject name and the screen
     * width and height in ints.
     */
    String saveAsReport(List<String> queryIdList, String chatSessionId, String folderId, String subjectName, UserAuthority userAuthority, int screenWidth, int screenHeight);

    /**
     * Takes a folder id and subject name like saveAsReport, but no query ids.
     */
    String saveSubject(String folderId, String subjectName, UserAuthority userAuthority, String chatSessionId);

    /**
     * pageNumber is an int that selects a page of the data for one query id in the session.
     */
    BIResult getPageData(String sessionId, String queryId, int pageNumber, UserAuthority userAuthority);
}
