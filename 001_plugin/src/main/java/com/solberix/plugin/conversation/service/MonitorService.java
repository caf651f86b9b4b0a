/*
 * Declares monitor data calls. They store and read images by query id and list subjects,
 * disambiguations, missing words, users and filter values for subject ids. They also return usage
 * and issue overviews and details and conversation detail with a count. Remaining calls update
 * remarks and errors, fetch column values, optimize issues, clean records before a timestamp and
 * export to a servlet stream.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.conversation.dto.monitor.detail.MonitorColumnValueFilterDTO;
import com.solberix.plugin.conversation.dto.monitor.detail.MonitorConversationDetailDTO;
import com.solberix.plugin.conversation.dto.monitor.issue.MonitorIssueDetailDTO;
import com.solberix.plugin.conversation.dto.monitor.issue.MonitorIssueOverviewDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorColumnValuesDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorDetailQueryResultDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorFilterValuesDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorOverviewResultDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorQueryResultDTO;
import com.solberix.plugin.conversation.dto.monitor.usage.MonitorUsageDetailDTO;
import com.solberix.plugin.conversation.dto.monitor.usage.MonitorUsageOverviewDTO;
import com.solberix.plugin.conversation.dto.monitor.usage.MonitorUsageTrendDTO;
import com.solberix.plugin.conversation.service.impl.FineMonitorService;

import java.util.List;

import javax.servlet.ServletOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MonitorService {

    /**
     * queryId may be null, but chatSessionId is marked NotNull.
     */
    void persistImage(@Nullable String queryId, String image, @NotNull String chatSessionId);

    /**
     * Reads back by query id alone, while persistImage also takes a chat session id.
     */
    String getImage(String queryId);

    List<SubjectNameBean> getMonitorSubjects(UserAuthority userAuthority);

    List<String> getMonitorDisambiguations(List<String> subjectIds);

    List<String> getMonitorMissingWords(List<String> subjectIds);

    /**
     * UserNameBean is a nested type of FineMonitorService, so this interface depends on that
     * class.
     */
    List<FineMonitorService.UserNameBean> getMonitorUsers(List<String> subjectIds);

    MonitorFilterValuesDTO getFilterValues(List<String> subjectIds);

    MonitorOverviewResultDTO getUsageOverview(MonitorUsageOverviewDTO overviewDTO);

    MonitorDetailQueryResultDTO getUsageDetail(MonitorUsageDetailDTO detailDTO);

    /**
     * Returns MonitorDetailQueryResultDTO, the same type as getUsageDetail, while getUsageOverview
     * returns MonitorOverviewResultDTO.
     */
    MonitorDetailQueryResultDTO getUsageTrend(MonitorUsageTrendDTO trendDTO);

    MonitorQueryResultDTO getConversationDetail(MonitorConversationDetailDTO monitorConversationDetailDTO, UserAuthority userAuthority);

    /**
     * Takes the same DTO and UserAuthority as getConversationDetail but returns a long count.
     */
    long getConversationDetailCount(MonitorConversationDetailDTO monitorConversationDetailDTO, UserAuthority userAuthority);

    void updateRemark(String id, String remark);

    /**
     * Unlike updateRemark, which takes only an id and remark, this also takes a UserAuthority.
     */
    void updateError(String queryId, String errorCode, String errorDetail, UserAuthority userAuthority);

    MonitorColumnValuesDTO getColumnValues(MonitorColumnValueFilterDTO filterDTO);

    MonitorOverviewResultDTO getIssueOverview(MonitorIssueOverviewDTO overviewDTO);

    MonitorDetailQueryResultDTO getIssueDetail(MonitorIssueDetailDTO detailDTO);

    /**
     * Takes a list of MonitorDetailQueryResultDTO, the type getIssueDetail returns.
     */
    void optimizeIssues(List<MonitorDetailQueryResultDTO> issues);

    void cleanBefore(long timestamp);

    /**
     * Takes the output stream and the same filter DTO type that getConversationDetail takes.
     */
    void exportQueryRecord(ServletOutputStream outputStream, MonitorConversationDetailDTO monitorConversationDetailDTO);
}
