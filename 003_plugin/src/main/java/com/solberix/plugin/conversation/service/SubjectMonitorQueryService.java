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
import com.solberix.plugin.conversation.service.impl.FineSubjectMonitorQueryService;

import java.util.List;
import java.util.Locale;

import javax.servlet.ServletOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 对话监控查询服务
 */
public interface SubjectMonitorQueryService {


    /**
     * 保存图片信息
     *
     * @param queryId       查询ID，为空时取会话当前一轮的查询ID
     * @param image         图片Base64内容
     * @param chatSessionId 会话ID
     */
    void persistImage(@Nullable String queryId, String image, @NotNull String chatSessionId);

    /**
     * 获取图片信息
     *
     * @param queryId 查询ID
     * @return base64图片信息
     */
    String getImage(String queryId);

    /**
     * 获取存在聊天记录的业务包
     *
     * @param userAuthority
     */
    List<SubjectNameBean> getMonitorSubjects(UserAuthority userAuthority);

    /**
     * 获取问题准确性-选歧分析值
     *
     * @param authorizedSubjectIds
     * @return List<String>
     */
    List<String> getMonitorDisambiguations(List<String> authorizedSubjectIds);

    /**
     * 获取问题准确性-缺词分析值
     *
     * @param authorizedSubjectIds
     * @return List<String>
     */
    List<String> getMonitorMissingWords(List<String> authorizedSubjectIds);

    /**
     * 获取所有用户id以及姓名
     *
     * @param authorizedSubjectIds
     */
    List<FineSubjectMonitorQueryService.UserNameBean> getMonitorUsers(List<String> authorizedSubjectIds);




    /**
     * Returns filter values for the given subjects in one call. The getMonitor lookups above each
     * take the same list of subject ids.
     */
    MonitorFilterValuesDTO getFilterValues(List<String> subjectIdList);

    /**
     * 根据条件获取使用汇总数据
     */
    MonitorOverviewResultDTO getUsageOverview(MonitorUsageOverviewDTO monitorUsageOverviewDTO);

    /**
     * 根据条件获取使用判断数据
     */
    MonitorDetailQueryResultDTO getUsageDetail(MonitorUsageDetailDTO monitorUsageDetailDTO);

    /**
     * 根据条件获取使用趋势数据
     */
    MonitorDetailQueryResultDTO getUsageTrend(MonitorUsageTrendDTO monitorUsageTrendDTO);

    /**
     * 根据条件获取对话记录数据
     */
    MonitorQueryResultDTO getConversationDetail(MonitorConversationDetailDTO dto, UserAuthority userAuthority);

    /**
     * 根据条件获取摊平后满足条件的对话记录数量
     */
    long getConversationDetailCount(MonitorConversationDetailDTO dto, UserAuthority userAuthority);


    /**
     * 根据查询ID更新备注
     */
    void updateRemark(String queryId, String remark);


    /**
     * Unlike updateRemark, this takes an error code and an error detail, and also the user's
     * authority.
     */
    void updateError(String queryId, String errorCode, String errorDetail, UserAuthority userAuthority);







    /**
     * 获取过滤项的值
     */
    MonitorColumnValuesDTO getColumnValues(MonitorColumnValueFilterDTO monitorColumnValueFilterDTO);

    /**
     * 获取对话问题统计
     */
    MonitorOverviewResultDTO getIssueOverview(MonitorIssueOverviewDTO monitorIssueOverviewDTO);

    /**
     * 获取对话问题明细
     */
    MonitorDetailQueryResultDTO getIssueDetail(MonitorIssueDetailDTO monitorIssueDetailDTO);

    /**
     * 簇替换
     */
    void optimizeIssues(List<MonitorDetailQueryResultDTO> issues);

    /**
     * Takes the cutoff as a bare long. The signature fixes no unit, so callers and the
     * implementation must agree on one, for example epoch milliseconds.
     */
    void cleanBefore(long timestamp);

    /**
     * Writes the records picked by the same filter DTO as getConversationDetail straight to the
     * response stream, so nothing is returned. Unlike getConversationDetail, it takes no user
     * authority. The language is passed for the text of the export.
     */
    void exportQueryRecord(ServletOutputStream outputStream, MonitorConversationDetailDTO monitorConversationDetailDTO, Locale language);


}
