/*
 * Serves the monitoring pages for question-answering records: it lists filter options, reads pages
 * and counts of query records, records remarks and errors, exports records to an Excel sheet, and
 * stores, reads and purges per-query images. Repository reads are submitted to a reader thread
 * pool and awaited through ConcurrentUtils.futureGetWithTimeout, so each read blocks the caller up
 * to that helper's timeout. Remark and error updates go to a separate writer pool and the methods
 * return without waiting on them. Export loads the matching records, resolves subject names in one
 * batch, converts each record to a localized row, shortens long cells and streams the rows to the
 * servlet output.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.model.intent.IntentModel;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQuerySortBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorIssueRecordBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.ai.base.monitor.record.QueryType;
import com.solberix.plugin.ai.base.repository.MonitorRepo;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dto.monitor.detail.MonitorColumnValueFilterDTO;
import com.solberix.plugin.conversation.dto.monitor.detail.MonitorConversationDetailDTO;
import com.solberix.plugin.conversation.dto.monitor.issue.MonitorIssueDetailDTO;
import com.solberix.plugin.conversation.dto.monitor.issue.MonitorIssueOverviewDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorColumnValuesDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorDetailQueryResultDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorFilterValuesDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorOverviewResultDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorQueryRecordDTO;
import com.solberix.plugin.conversation.dto.monitor.result.MonitorQueryResultDTO;
import com.solberix.plugin.conversation.dto.monitor.usage.MonitorUsageDetailDTO;
import com.solberix.plugin.conversation.dto.monitor.usage.MonitorUsageOverviewDTO;
import com.solberix.plugin.conversation.dto.monitor.usage.MonitorUsageTrendDTO;
import com.solberix.plugin.conversation.exception.ImageNotFoundException;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.ImagePersistence;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.SubjectMonitorQueryService;
import com.solberix.plugin.conversation.service.optimize.MonitorIssueOptimizerManager;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.ConversationUserUtil;
import com.solberix.plugin.conversation.util.excel.data.MonitorQueryRecordData;
import com.solberix.plugin.copilot.CopilotConfig;
import com.fr.decision.authority.AuthorityContext;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.query.QueryFactory;
import com.fr.stable.query.restriction.RestrictionFactory;
import com.fr.third.v2.com.alibaba.excel.EasyExcel;
import com.fr.third.v2.com.alibaba.excel.ExcelWriter;
import com.fr.third.v2.com.alibaba.excel.write.metadata.WriteSheet;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 监控查询服务：查询记录的读取、更新与导出，以及图片的存储
 */
@AutoBind
public class FineSubjectMonitorQueryService implements SubjectMonitorQueryService {

    /**
     * excel单元格字符最大值32767
     */
    public static final int EXCEL_CELL_LENGTH_LIMIT = 32767;

    public static final int MAX_EXPORT_NUM = 100000;

    /**
     * The collaborators below are resolved once, when the instance is constructed, and reused by
     * every call.
     */
    private final MonitorRepo monitorRepo = ConversationContext.getBean(MonitorRepo.class);
    private final ImagePersistence imagePersistence = (ImagePersistence) ConversationPersistenceManager.IMAGE.getPersistence();
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final ConversationChatSessionManager subjectSessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
    /**
     * Static and shared by all export rows; DateTimeFormatter is immutable, so concurrent exports
     * can use it together.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Reads and writes use separate pools, so slow record writes do not queue in front of page
     * reads, and the reverse.
     */
    private final ConversationThreadPool monitorReaderThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_READER.getConversationTreadPool();
    private final ConversationThreadPool monitorWriterThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_WRITER.getConversationTreadPool();

    @Override
    public void persistImage(@Nullable String queryId, String image, @NotNull String chatSessionId) {
        if (!StringUtils.isEmpty(queryId)) {
            this.imagePersistence.persist(image, queryId);
        } else {
            // 当queryId为空时，取当前会话的当前一轮询问的queryId进行存储
            Optional<ConversationChatSession> sessionOptional = subjectSessionManager.getSession(chatSessionId);
            if (sessionOptional.isPresent()) {
                Optional<ConversationHistoryRound> optional = sessionOptional.get().getSessionHistory().getCurrentRound();
                optional.ifPresent(r -> imagePersistence.persist(image, r.getQueryId()));
            }
        }
    }

    @Override
    public String getImage(String queryId) {
        Optional<String> imageOptional = this.imagePersistence.get(queryId);
        if (imageOptional.isPresent()) {
            return imageOptional.get();
        } else {
            throw new ImageNotFoundException(queryId);
        }
    }

    @Override
    public List<SubjectNameBean> getMonitorSubjects(UserAuthority userAuthority) {
        List<SubjectNameBean> subjectNameBeans = new ArrayList<>();
        // 获取监控记录中的所有主题
        Future<List<String>> future = this.monitorReaderThreadPool.submit(this.monitorRepo::getAllSubjectIds);
        List<String> allSubjectIds = ConcurrentUtils.futureGetWithTimeout(future);
        // The subject lookup is given the user's authority, and its isEditable flag below is the
        // only filter applied to the returned list.
        List<SimpleSubjectBean> subjectInfoByIds = this.conversationSubjectService.getSubjectInfoByIds(allSubjectIds, userAuthority);
        for (SimpleSubjectBean subjectInfoById : subjectInfoByIds) {
            // 只保留当前用户可编辑的主题
            if (subjectInfoById.isEditable()) {
                subjectNameBeans.add(new SubjectNameBean(subjectInfoById.getId(), subjectInfoById.getName()));
            }
        }

        // 有数据中心权限时增加指标维度选项，启用仪表板问答时增加仪表板资产选项
        if (this.dcManageService.hasDCAuthority(userAuthority) && allSubjectIds.contains("QA_DATA_CENTER_SUBJECT_ID")) {
            subjectNameBeans.add(new SubjectNameBean("QA_DATA_CENTER_SUBJECT_ID", "指标维度"));
        }
        if (CopilotConfig.getInstance().getLlmEnableBean().isChatDashboardEnabled()) {
            subjectNameBeans.add(new SubjectNameBean("CHAT_DASHBOARD_SUBJECT_ID", "仪表板资产"));
        }
        return subjectNameBeans;
    }

    @Override
    public List<String> getMonitorDisambiguations(List<String> authorizedSubjectIds) {
        Future<List<String>> future = this.monitorReaderThreadPool.submit(() -> this.monitorRepo.getDisambiguations(authorizedSubjectIds));
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public List<String> getMonitorMissingWords(List<String> authorizedSubjectIds) {
        Future<List<String>> future = this.monitorReaderThreadPool.submit(() -> this.monitorRepo.getMissingWords(authorizedSubjectIds));
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public List<UserNameBean> getMonitorUsers(List<String> authorizedSubjectIds) {
        List<UserNameBean> userNameBeans = new ArrayList<>();
        Future<List<String>> future = this.monitorReaderThreadPool.submit(() -> this.monitorRepo.getUserIds(authorizedSubjectIds));
        List<String> allUserIds = ConcurrentUtils.futureGetWithTimeout(future);
        for (String userId : allUserIds) {
            userNameBeans.add(new UserNameBean(userId, ConversationUserUtil.getDisplayNameByUserId(userId)));
        }
        return userNameBeans;
    }

    @Override
    public MonitorFilterValuesDTO getFilterValues(List<String> subjectIds) {
        List<MonitorFilterValuesDTO.UserIdName> userNameBeans = new ArrayList<>();
        try {
            // Passes 10000 to the repository's limited user-id read, so only users found by that
            // bounded lookup appear in the filter.
            Future<List<String>> future = this.monitorReaderThreadPool.submit(() -> this.monitorRepo.getLimitRecordsUserIds(subjectIds, 10000));
            List<String> limitRecordsUserIds = ConcurrentUtils.futureGetWithTimeout(future);
            // The ids go into a HashSet, so duplicates collapse before the in-restriction. The
            // query asks for exactly three columns in the order id, realName, userName, which the
            // index reads below depend on.
            AuthorityContext.getInstance().getUserController()
                    .findColumns(QueryFactory.create().addRestriction(RestrictionFactory.in("id", new HashSet<>(limitRecordsUserIds))), new String[]{"id", "realName", "userName"})
                    .forEach(userInfo -> {
                        // A row without exactly three values is logged and skipped, not added with
                        // partial data.
                        if (userInfo.length == 3) {
                            String userId = String.valueOf(userInfo[0]);
                            String realName = (String) userInfo[1];
                            String userName = (String) userInfo[2];
                            String displayName = getDisplayName(realName, userName);
                            userNameBeans.add(new MonitorFilterValuesDTO.UserIdName(userId, displayName));
                        } else {
                            FineLoggerFactory.getLogger().info("user info length is not 3");
                        }
                    });
        } catch (Exception e) {
            // Any failure in the user lookup, including a timeout from the reader future, is
            // rethrown unchecked and ends the whole call.
            throw new RuntimeException(e);
        }
        // Both reads are submitted before either is awaited, so they can run at the same time on
        // the reader pool.
        Future<List<String>> missingWordsFuture = this.monitorReaderThreadPool.submit(() -> this.monitorRepo.getMissingWords(subjectIds));
        Future<List<String>> disambiguationsFuture = this.monitorReaderThreadPool.submit(() -> this.monitorRepo.getDisambiguations(subjectIds));
        List<String> missingWords = ConcurrentUtils.futureGetWithTimeout(missingWordsFuture);
        List<String> disambiguations = ConcurrentUtils.futureGetWithTimeout(disambiguationsFuture);
        return new MonitorFilterValuesDTO(userNameBeans, missingWords, disambiguations);
    }

    /**
     * Falls back to the login name when the real name is empty. For example, realName "R" and
     * userName "u1" give "R(u1)", and an empty realName with "u1" gives "u1(u1)".
     */
    private static String getDisplayName(String realName, String userName) {
        realName = StringUtils.isNotEmpty(realName) ? realName : userName;
        return String.format("%s(%s)", realName, userName);
    }

    @Override
    public MonitorOverviewResultDTO getUsageOverview(MonitorUsageOverviewDTO overviewDTO) {
        return null;
    }

    @Override
    public MonitorDetailQueryResultDTO getUsageDetail(MonitorUsageDetailDTO detailDTO) {
        return null;
    }

    @Override
    public MonitorDetailQueryResultDTO getUsageTrend(MonitorUsageTrendDTO trendDTO) {
        return null;
    }

    @Override
    public MonitorQueryResultDTO getConversationDetail(MonitorConversationDetailDTO detailDTO, UserAuthority userAuthority) {
        // The same template conversion is used by the count method below, so a page and its total
        // are computed from the same filter.
        MonitorQueryTemplateBean monitorQueryTemplateBean = MonitorQueryTemplateBean.fromDTO(detailDTO);
        Future<List<MonitorQueryRecordBean>> future = this.monitorReaderThreadPool.submit(() -> this.monitorRepo.getQueryRecords(monitorQueryTemplateBean));
        List<MonitorQueryRecordBean> queryRecords = ConcurrentUtils.futureGetWithTimeout(future);
        List<MonitorQueryRecordDTO> queryRecordDTOS = queryRecords.stream().map(MonitorQueryRecordDTO::fromQueryRecordBean).collect(Collectors.toList());
        return new MonitorQueryResultDTO(queryRecordDTOS);
    }

    @Override
    public long getConversationDetailCount(MonitorConversationDetailDTO detailDTO, UserAuthority userAuthority) {
        MonitorQueryTemplateBean monitorQueryTemplateBean = MonitorQueryTemplateBean.fromDTO(detailDTO);
        Future<Long> future = this.monitorReaderThreadPool.submit(() -> this.monitorRepo.getTotalCount(monitorQueryTemplateBean));
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public void updateRemark(String queryId, String remark) {
        // Queued on the writer pool with execute, so the method returns before the repository
        // update runs and gives the caller no result from it.
        this.monitorWriterThreadPool.execute(() -> this.monitorRepo.updateRemark(queryId, remark));
    }

    @Override
    public void updateError(String queryId, String errorCode, String errorDetail, UserAuthority userAuthority) {
        this.monitorWriterThreadPool.execute(() -> this.monitorRepo.updateError(queryId, errorCode, errorDetail, userAuthority));
    }

    @Override
    public MonitorColumnValuesDTO getColumnValues(MonitorColumnValueFilterDTO filterDTO) {
        return null;
    }


    @Override
    public MonitorOverviewResultDTO getIssueOverview(MonitorIssueOverviewDTO overviewDTO) {
        return null;
    }

    @Override
    public MonitorDetailQueryResultDTO getIssueDetail(MonitorIssueDetailDTO detailDTO) {
        return null;
    }

    @Override
    public void optimizeIssues(List<MonitorDetailQueryResultDTO> issues) {
        List<MonitorIssueRecordBean> issueRecords = issues.stream().map(this::getIssueRecord).collect(Collectors.toList());
        for (MonitorIssueRecordBean issueRecord : issueRecords) {
            //调用优化器对每条问题记录进行优化
            MonitorIssueOptimizerManager.getInstance().optimize(issueRecord);
        }
    }

    @Override
    public void exportQueryRecord(ServletOutputStream outputStream, MonitorConversationDetailDTO detailDTO, Locale language) {
        // Export always sorts by queryTime descending. This replaces any sort the template got
        // from the DTO, so the newest records come first in the sheet.
        MonitorQueryTemplateBean monitorQueryTemplateBean = MonitorQueryTemplateBean.fromDTO(detailDTO);
        MonitorQuerySortBean sort = new MonitorQuerySortBean();
        sort.setColumnName("queryTime");
        sort.setDesc(true);
        monitorQueryTemplateBean.setSort(sort);
        // Uses the repository read without associations, and the rows built below are filled only
        // from the record and its sentence.
        Future<List<MonitorQueryRecordBean>> future = this.monitorReaderThreadPool.submit(() -> this.monitorRepo.getQueryRecordsWithoutAssociations(monitorQueryTemplateBean));
        List<MonitorQueryRecordBean> allQueryRecords = ConcurrentUtils.futureGetWithTimeout(future);
        // Subject ids are deduplicated and nulls are dropped, so subject names are looked up once
        // for the whole export and not once per row.
        Set<String> subjectIdSet = allQueryRecords.stream().map(FineSubjectMonitorQueryService::getSubjectId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<String, String> subjectId2SubjectNameMap = ConversationSubjectUtil.getSubjectNamesBySubjectIdsWithUnknownSubject(new ArrayList<>(subjectIdSet));
        List<MonitorQueryRecordData> monitorQueryRecordDataList = allQueryRecords.stream().map(bean -> buildMonitorQueryRecordData(bean, subjectId2SubjectNameMap, language)).collect(Collectors.toList());
        // Shortening runs before writing, because the library writes the row objects exactly as
        // they are.
        truncateExcelDataIfNecessary(monitorQueryRecordDataList);
        // The header is localized with the request language. The sheet is always named "Sheet1".
        ExcelWriter excelWriter = EasyExcel.write(outputStream).head(MonitorQueryRecordData.createHeader(language)).build();
        WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();
        try {
            excelWriter.write(monitorQueryRecordDataList, writeSheet);
        } finally {
            // finish() runs in finally, so the writer is completed even when writing the rows
            // throws.
            excelWriter.finish();
        }
    }

    private static String getSubjectId(MonitorQueryRecordBean m) {
        // Prefers the record's own subject id. When that is null, it falls back to the sentence's
        // subject id converted by getStandardSubjectId, and this same rule is used for building
        // the name map and for looking up each row's name.
        return m.getSubjectId() == null ? ConversationSubjectUtil.getStandardSubjectId(m.getSentence().getSubjectId()) : m.getSubjectId();
    }

    private static void truncateExcelDataIfNecessary(List<MonitorQueryRecordData> monitorQueryRecordDataList) {
        // Only the intention, query, sentence and error detail columns are shortened. Every other
        // column is written at full length.
        for (MonitorQueryRecordData monitorQueryRecordData : monitorQueryRecordDataList) {
            monitorQueryRecordData.setIntention(truncateExcelDataIfNecessary(monitorQueryRecordData.getIntention()));
            monitorQueryRecordData.setQuery(truncateExcelDataIfNecessary(monitorQueryRecordData.getQuery()));
            monitorQueryRecordData.setSentence(truncateExcelDataIfNecessary(monitorQueryRecordData.getSentence()));
            monitorQueryRecordData.setErrorDetail(truncateExcelDataIfNecessary(monitorQueryRecordData.getErrorDetail()));
        }
    }

    private static String truncateExcelDataIfNecessary(@Nullable String str) {
        // Null and empty strings are returned unchanged.
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        // Any string of 32767 characters or more is cut to its first 32766. For example, a
        // 40000-character sentence becomes 32766 characters, and a 32766-character one is kept as
        // is.
        if(str.length() >= EXCEL_CELL_LENGTH_LIMIT) {
            return str.substring(0, EXCEL_CELL_LENGTH_LIMIT - 1);
        }else{
            return str;
        }
    }

    @NotNull
    private static MonitorQueryRecordData buildMonitorQueryRecordData(MonitorQueryRecordBean bean, Map<String, String> subjectId2SubjectNameMap, Locale language) {
        MonitorQueryRecordData monitorQueryRecordData = new MonitorQueryRecordData();
        monitorQueryRecordData.setQuery(bean.getSentence().getQuery());
        // queryTime is read as epoch milliseconds and shown in the JVM's default zone. For
        // example, 0 on a server set to UTC gives "1970-01-01 00:00:00".
        String timeString = DATE_TIME_FORMATTER.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(bean.getQueryTime()), ZoneId.systemDefault()));
        monitorQueryRecordData.setQueryTime(timeString);
        String queryType = bean.getQueryType().getValue();
        String queryTypeName = getQueryTypeName(queryType);
        monitorQueryRecordData.setQueryType(queryTypeName);
        // A null intention list stays null, and otherwise the list is serialized as IntentModel
        // entries. The sentence column below holds the whole sentence serialized by
        // ConversationMapper.
        monitorQueryRecordData.setIntention(bean.getIntention() == null ? null : ModelUtils.writeList(bean.getIntention(), IntentModel.class));
        monitorQueryRecordData.setErrorCode(bean.getErrorCode());
        monitorQueryRecordData.setErrorDetail(bean.getErrorDetail());
        String resultStatus = getResultStatus(bean);
        monitorQueryRecordData.setResultStatus(resultStatus);
        monitorQueryRecordData.setSentence(ConversationMapper.write(bean.getSentence()));
        monitorQueryRecordData.setMultipleTurn(bean.isMultipleTurn() ? ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "BI-Tool_Data_Manage_Yes") : ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(language, "BI-Tool_Data_Manage_No"));
        monitorQueryRecordData.setUserName(ConversationUserUtil.getDisplayNameByUserId(bean.getUserId()));
        // The row's subject is keyed by the same getSubjectId rule used to build the map. An id
        // missing from the map leaves the name null.
        monitorQueryRecordData.setSubjectName(subjectId2SubjectNameMap.get(getSubjectId(bean)));
        // A missing intention status is written as an empty string and not as null.
        monitorQueryRecordData.setIntentionStatus(bean.getIntentionStatus()!= null ? bean.getIntentionStatus().toString() : "");
        return monitorQueryRecordData;
    }

    @NotNull
    private static String getQueryTypeName(String queryType) {
        String queryTypeName = "";
        if (StringUtils.isEmpty(queryType)) {
            return queryTypeName;
        }
        QueryType type = QueryType.fromValue(queryType);
        switch (type) {
            case AnalysisBreak:
                queryTypeName = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Monitor_Query_Record_Query_Type_AnalysisBreak");
                break;
            case Knowledge:
                queryTypeName = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Monitor_Query_Record_Query_Type_Knowledge");
                break;
            case DASHBOARD:
                queryTypeName = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Monitor_Query_Record_Query_Type_Dashboard");
                break;
            default:
                queryTypeName = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Monitor_Query_Record_Query_Type_DataQuery");
        }
        return queryTypeName;
    }

    @NotNull
    private static String getResultStatus(MonitorQueryRecordBean dto) {
        if (dto.isSuccess()) {
            return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Monitor_Query_Record_Result_Status_Normal");
        }

        if (StringUtils.equals(dto.getErrorCode(), "0011")) {
            return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Monitor_Query_Record_Result_Status_Data_Exception");
        }

        if (StringUtils.equals(dto.getErrorCode(), "17001")) {
            return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Monitor_Query_Record_Result_Status_Terminated_By_User_Exception");
        }

        if (StringUtils.equals(dto.getErrorCode(), "17002")) {
            return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Monitor_Query_Record_Result_Status_Abnormal_Termination_Exception");
        }

        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Monitor_Query_Record_Result_Status_System_Exception");
    }

    private MonitorIssueRecordBean getIssueRecord(MonitorDetailQueryResultDTO issue) {
        return null;
    }

    /**
     * 删除早于某个时间点的所有图片
     *
     * @param timestamp 时间戳
     */
    @Override
    public void cleanBefore(long timestamp) {
        this.imagePersistence.deleteBefore(timestamp);
    }

    /**
     * Lombok generates accessors, equals/hashCode/toString and a constructor taking userId then
     * userName. This is the pair returned by getMonitorUsers.
     */
    @Data
    @AllArgsConstructor
    public static class UserNameBean {
        private String userId;
        private String userName;
    }
}
