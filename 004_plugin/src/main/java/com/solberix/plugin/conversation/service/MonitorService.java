/*
 * Declares the operations behind AI query monitoring: storing and fetching chart images, listing
 * the subjects, users, disambiguations and missing words a caller can filter on, and building
 * usage, issue and conversation-detail results from filter DTOs. The lookups that take a list of
 * authorized subject ids leave the permission check to the caller. getMonitorSubjects and the
 * conversation-detail methods take the UserAuthority itself. A monitor record is found by its
 * queryId when a remark or an error is set on it. persistImage accepts a null queryId but not a
 * null chat session id. The export writes straight to the servlet output stream and returns
 * nothing.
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

/**
 * 监控服务接口
 * 定义AI问数监控相关的所有功能方法
 *
 */
public interface MonitorService {

    /**
     * 持久化图像
     */
    void persistImage(@Nullable String queryId, String image, @NotNull String chatSessionId);

    /**
     * 获取图像
     */
    String getImage(String id);

    /**
     * 获取监控(AI问数页面)数据集
     *
     * @param userAuthority
     * @return
     */
    List<SubjectNameBean> getMonitorSubjects(UserAuthority userAuthority);

    /**
     * 获取监控消歧景点
     *
     * @param authorizedSubjectIds
     * @return
     */
    List<String> getMonitorDisambiguations(List<String> authorizedSubjectIds);

    /**
     * 获取监控缺词信息
     *
     * @param authorizedSubjectIds
     * @return
     */
    List<String> getMonitorMissingWords(List<String> authorizedSubjectIds);

    /**
     * 获取监控用户信息
     *
     * @param authorizedSubjectIds
     * @return
     */
    List<FineMonitorService.UserNameBean> getMonitorUsers(List<String> authorizedSubjectIds);

    /**
     * 获取过滤器值
     */
    MonitorFilterValuesDTO getFilterValues(List<String> subjectIds);

    /**
     * 获取使用概述
     */
    MonitorOverviewResultDTO getUsageOverview(MonitorUsageOverviewDTO overviewDTO);

    /**
     * 获取使用详情
     */
    MonitorDetailQueryResultDTO getUsageDetail(MonitorUsageDetailDTO detailDTO);

    /**
     * 获取使用趋势
     */
    MonitorDetailQueryResultDTO getUsageTrend(MonitorUsageTrendDTO trendDTO);

    /**
     * 获取对话详情
     */
    MonitorQueryResultDTO getConversationDetail(MonitorConversationDetailDTO detailDTO, UserAuthority userAuthority);

    /**
     * 获取对话详情数量
     */
    long getConversationDetailCount(MonitorConversationDetailDTO detailDTO, UserAuthority userAuthority);

    /**
     * Sets the remark of the monitor record identified by queryId.
     */
    void updateRemark(String queryId, String remark);

    /**
     * Sets the error code and detail on the record identified by queryId.
     */
    void updateError(String queryId, String errorCode, String errorDetail);

    /**
     * Returns the column values chosen by the given filter DTO, which sits with the
     * conversation-detail DTOs. Unlike getConversationDetail, it takes no UserAuthority.
     */
    MonitorColumnValuesDTO getColumnValues(MonitorColumnValueFilterDTO filterDTO);

    /**
     * 获取问题概述
     */
    MonitorOverviewResultDTO getIssueOverview(MonitorIssueOverviewDTO overviewDTO);

    /**
     * 获取问题详情
     */
    MonitorDetailQueryResultDTO getIssueDetail(MonitorIssueDetailDTO detailDTO);

    /**
     * 问题优化
     */
    void optimizeIssues(List<MonitorDetailQueryResultDTO> issues);

    /**
     * Takes a single long cutoff and returns nothing, so the caller cannot see how much was
     * removed. The unit of the timestamp is set by the implementation.
     */
    void cleanBefore(long timestamp);

    /**
     * 导出查询记录
     *
     * @param outputStream
     */
    void exportQueryRecord(ServletOutputStream outputStream);
}
