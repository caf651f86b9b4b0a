/*
 * Backs the monitoring service for conversation queries: it stores and serves per-query chart
 * images, lists the subjects, users and filter values that the monitor screens offer, and pages
 * and counts query records through the monitor repository. Detail requests are turned into a query
 * template bean before the repository is asked, so a list and its count are built from the same
 * filters. For export, every record is fetched newest first, mapped to a flat row with readable
 * labels and subject names, cut to fit Excel's cell limit, and streamed as one sheet. Images are
 * keyed by query id, which can come from the caller or from the chat session's last query.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQuerySortBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorIssueRecordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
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
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.ImagePersistence;
import com.solberix.plugin.conversation.repository.MonitorRepo;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.MonitorService;
import com.solberix.plugin.conversation.service.optimize.MonitorIssueOptimizerManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionManager;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.ConversationUserUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.conversation.util.excel.data.MonitorQueryRecordData;
import com.fr.stable.StringUtils;
import com.fr.third.v2.com.alibaba.excel.EasyExcel;
import com.fr.third.v2.com.alibaba.excel.ExcelWriter;
import com.fr.third.v2.com.alibaba.excel.write.metadata.WriteSheet;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineMonitorService implements MonitorService {
    /**
     * Excel rejects cell text longer than this many characters, so the export helpers cut any
     * field at or above it.
     */
    public static final int EXCEL_CELL_LENGTH_LIMIT = 32767;
    /**
     * These collaborators are looked up once, when the service is constructed, so the conversation
     * context must already hold these beans by then; the image store is the IMAGE entry of the
     * persistence manager, cast to ImagePersistence.
     */
    private final MonitorRepo monitorRepo = ConversationContext.getBean(MonitorRepo.class);
    private final ImagePersistence imagePersistence = (ImagePersistence) ConversationPersistenceManager.IMAGE.getPersistence();
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final ConversationSubjectSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSubjectSessionManager.class);

    /**
     * One shared formatter serves all exports; java.time formatters are immutable, so concurrent
     * exports can use it.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public FineMonitorService() {
    }

    @Override
    public void persistImage(@Nullable String queryId, String image, @NotNull String chatSessionId) {
        // An explicit query id wins; only when it is null or empty is the chat session used to
        // find which query the image belongs to.
        if (!StringUtils.isEmpty(queryId)) {
            imagePersistence.persist(image, queryId);
        } else {
            // Falls back to the most recent query of the chat session, so a client that does not
            // know the new query id can still attach the image to it.
            Optional<ConversationSubjectSession> session = subjectSessionManager.getSession(chatSessionId);
            if (session.isPresent()) {
                Optional<String> lastQueryId = session.get().getLastQueryId();
                // When there is no session, or the session has no last query yet, nothing is
                // stored and no error is raised.
                lastQueryId.ifPresent(s -> imagePersistence.persist(image, s));
            }
        }
    }

    @Override
    public String getImage(String queryId) {
        // Images are looked up by the same query id used in persistImage; a missing image is
        // reported by throwing rather than by returning null.
        Optional<String> imageOptional = imagePersistence.get(queryId);
        if (imageOptional.isPresent()) {
            return imageOptional.get();
        }
        throw new ImageNotFoundException(queryId);
    }

    @Override
    public List<SubjectNameBean> getMonitorSubjects(UserAuthority userAuthority) {
        List<SubjectNameBean> subjectNameBeans = new ArrayList<>();
        List<String> allSubjectIds = monitorRepo.getAllSubjectIds();
        List<SimpleSubjectBean> subjectInfoByIds = conversationSubjectService.getSubjectInfoByIds(allSubjectIds, userAuthority);
        for (SimpleSubjectBean subjectInfoById : subjectInfoByIds) {
            // Only subjects the user may edit are offered; getSubjectInfoByIds is given every
            // subject id the repository has records for.
            if (subjectInfoById.isEditable()) {
                subjectNameBeans.add(new SubjectNameBean(subjectInfoById.getId(), subjectInfoById.getName()));
            }
        }
        // The fixed QA data center id has no entry from the subject service, so admins get it
        // appended by hand with the label "指标维度", and only when the repository holds records for
        // it.
        if (UserAuthorityUtil.isAdmin(userAuthority) && allSubjectIds.contains("QA_DATA_CENTER_SUBJECT_ID")) {
            subjectNameBeans.add(new SubjectNameBean("QA_DATA_CENTER_SUBJECT_ID", "指标维度"));
        }
        return subjectNameBeans;
    }

    @Override
    public List<String> getMonitorDisambiguations(List<String> authorizedSubjectIds) {
        return monitorRepo.getDisambiguations(authorizedSubjectIds);
    }

    @Override
    public List<String> getMonitorMissingWords(List<String> authorizedSubjectIds) {
        return monitorRepo.getMissingWords(authorizedSubjectIds);
    }

    @Override
    public List<UserNameBean> getMonitorUsers(List<String> authorizedSubjectIds) {
        List<UserNameBean> userNameBeans = new ArrayList<>();
        // Each user id found in the records for the given subjects costs one display-name lookup,
        // and the result keeps the repository's order.
        List<String> allUserIds = monitorRepo.getUserIds(authorizedSubjectIds);
        for (String userId : allUserIds) {
            userNameBeans.add(new UserNameBean(userId, ConversationUserUtil.getDisplayNameByUserId(userId)));
        }
        return userNameBeans;
    }

    @Override
    public MonitorFilterValuesDTO getFilterValues(List<String> subjectIds){
        List<MonitorFilterValuesDTO.UserIdName> userNameBeans = new ArrayList<>();
        // All three filter lists are read from the repository with the same subject ids, so each
        // value offered belongs to those subjects.
        List<String> allUserIds = monitorRepo.getUserIds(subjectIds);
        for (String userId : allUserIds) {
            userNameBeans.add(new MonitorFilterValuesDTO.UserIdName(userId, ConversationUserUtil.getDisplayNameByUserId(userId)));
        }
        List<String> missingWords = monitorRepo.getMissingWords(subjectIds);
        List<String> disambiguations = monitorRepo.getDisambiguations(subjectIds);
        return new MonitorFilterValuesDTO(userNameBeans, missingWords, disambiguations);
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
    public MonitorQueryResultDTO getConversationDetail(MonitorConversationDetailDTO detailDTO,
                                                       UserAuthority userAuthority) {
        // The DTO is turned into a repository template and each returned record bean is mapped one
        // to one into a DTO, keeping the repository's order.
        MonitorQueryTemplateBean monitorQueryTemplateBean = MonitorQueryTemplateBean.fromDTO(detailDTO);
        List<MonitorQueryRecordBean> queryRecords = monitorRepo.getQueryRecords(monitorQueryTemplateBean);
        List<MonitorQueryRecordDTO> queryRecordDTOS = queryRecords.stream().map(MonitorQueryRecordDTO::fromQueryRecordBean).collect(Collectors.toList());
        return new MonitorQueryResultDTO(queryRecordDTOS);
    }

    @Override
    public long getConversationDetailCount(MonitorConversationDetailDTO detailDTO, UserAuthority userAuthority) {
        // Builds the same template as getConversationDetail, so the total matches the filters used
        // for the listed records.
        MonitorQueryTemplateBean monitorQueryTemplateBean = MonitorQueryTemplateBean.fromDTO(detailDTO);
        return monitorRepo.getTotalCount(monitorQueryTemplateBean);
    }

    @Override
    public void updateRemark(String queryId, String remark) {
        monitorRepo.updateRemark(queryId, remark);
    }

    @Override
    public void updateError(String queryId, String errorCode, String errorDetail) {
        monitorRepo.updateError(queryId, errorCode, errorDetail);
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
        // Every issue is converted before any is optimized; the records then go one at a time, in
        // list order, to the shared optimizer manager singleton.
        List<MonitorIssueRecordBean> issueRecords = issues.stream().map(this::getIssueRecord).collect(Collectors.toList());
        for (MonitorIssueRecordBean issueRecord : issueRecords) {
            MonitorIssueOptimizerManager.getInstance().optimize(issueRecord);
        }
    }

    @Override
    public void exportQueryRecord(ServletOutputStream outputStream) {
        // The template gets only a sort, newest query first, so the export covers all records the
        // repository returns, not the filters of the detail screen.
        MonitorQueryTemplateBean monitorQueryTemplateBean = new MonitorQueryTemplateBean();
        MonitorQuerySortBean sort = new MonitorQuerySortBean();
        sort.setColumnName("queryTime");
        sort.setDesc(true);
        monitorQueryTemplateBean.setSort(sort);
        List<MonitorQueryRecordBean> allQueryRecords = monitorRepo.getQueryRecordsWithoutAssociations(monitorQueryTemplateBean);

        // Distinct subject ids are gathered so subject names are fetched in a single batch instead
        // of once per record.
        Set<String> subjectIdSet = allQueryRecords.stream().map(MonitorQueryRecordBean::getSubjectId).collect(Collectors.toSet());
        Map<String, String> subjectId2SubjectNameMap = ConversationSubjectUtil.getSubjectNamesBySubjectIdsWithUnknownSubject(new ArrayList<>(subjectIdSet));

        List<MonitorQueryRecordData> monitorQueryRecordDataList = allQueryRecords.stream().map(bean -> buildMonitorQueryRecordData(bean, subjectId2SubjectNameMap)).collect(Collectors.toList());
        // Truncation runs after the rows are built, because the intention and sentence fields only
        // hold their serialized text at that point.
        truncateExcelDataIfNecessary(monitorQueryRecordDataList);
        // EasyExcel takes the header row and column layout from the MonitorQueryRecordData class
        // and writes straight to the servlet stream.
        ExcelWriter excelWriter = EasyExcel.write(outputStream).head(MonitorQueryRecordData.class).build();
        WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();
        // finish runs in finally, so the writer is completed even when writing the rows throws.
        try {
            excelWriter.write(monitorQueryRecordDataList, writeSheet);
        } finally {
            excelWriter.finish();
        }
    }

    /**
     * Changes the rows in place; only the intention, query, sentence and error detail fields are
     * cut, as they are the free-text columns.
     */
    private static void truncateExcelDataIfNecessary(List<MonitorQueryRecordData> monitorQueryRecordDataList) {
        for (MonitorQueryRecordData monitorQueryRecordData : monitorQueryRecordDataList) {
            // 单元格文本过长时无法写入Excel，截断可能过长的字段
            monitorQueryRecordData.setIntention(truncateExcelDataIfNecessary(monitorQueryRecordData.getIntention()));
            monitorQueryRecordData.setQuery(truncateExcelDataIfNecessary(monitorQueryRecordData.getQuery()));
            monitorQueryRecordData.setSentence(truncateExcelDataIfNecessary(monitorQueryRecordData.getSentence()));
            monitorQueryRecordData.setErrorDetail(truncateExcelDataIfNecessary(monitorQueryRecordData.getErrorDetail()));
        }
    }

    private static String truncateExcelDataIfNecessary(@Nullable String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        // 达到单元格长度上限时截断
        if (str.length() >= EXCEL_CELL_LENGTH_LIMIT) {
            return str.substring(0, EXCEL_CELL_LENGTH_LIMIT - 1);
        } else {
            return str;
        }
    }

    @NotNull
    private static MonitorQueryRecordData buildMonitorQueryRecordData(MonitorQueryRecordBean bean, Map<String, String> subjectId2SubjectNameMap) {
        MonitorQueryRecordData monitorQueryRecordData = new MonitorQueryRecordData();
        // The query text is read from the record's sentence object, which is serialized whole into
        // its own column further down.
        monitorQueryRecordData.setQuery(bean.getSentence().getQuery());
        // queryTime is epoch milliseconds shown in the server's default zone; for example 0 in a
        // UTC zone gives "1970-01-01 00:00:00".
        String timeString = DATE_TIME_FORMATTER.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(bean.getQueryTime()), ZoneId.systemDefault()));
        monitorQueryRecordData.setQueryTime(timeString);
        String queryType = bean.getQueryType();
        String queryTypeName = getQueryTypeName(queryType);
        monitorQueryRecordData.setQueryType(queryTypeName);
        monitorQueryRecordData.setIntention(IntentionUtils.writeIntention(bean.getIntention()));
        monitorQueryRecordData.setErrorCode(bean.getErrorCode());
        monitorQueryRecordData.setErrorDetail(bean.getErrorDetail());
        String resultStatus = getResultStatus(bean);
        monitorQueryRecordData.setResultStatus(resultStatus);
        monitorQueryRecordData.setSentence(ConversationMapper.write(bean.getSentence()));
        // The multi-turn flag is shown as the Chinese labels for yes and no.
        monitorQueryRecordData.setMultipleTurn(bean.isMultipleTurn() ? "是" : "否");
        monitorQueryRecordData.setUserName(ConversationUserUtil.getDisplayNameByUserId(bean.getUserId()));
        // The name comes from the batch-built map; a subject id that is not a key there gives null
        // for this cell.
        monitorQueryRecordData.setSubjectName(subjectId2SubjectNameMap.get(bean.getSubjectId()));
        // A null intention status becomes an empty cell instead of the text "null".
        monitorQueryRecordData.setIntentionStatus(bean.getIntentionStatus() != null ? bean.getIntentionStatus().toString() : "");
        return monitorQueryRecordData;
    }

    @NotNull
    private static String getQueryTypeName(String queryType) {
        String queryTypeName = "";
        if (StringUtils.isEmpty(queryType)){
            return queryTypeName;
        }

        switch (queryType) {
            case "AnalysisBreak":
                queryTypeName = "问思路";
                break;
            case "Knowledge":
                queryTypeName = "问知识";
                break;
            default:
                queryTypeName = "问数据";
                break;
        }
        return queryTypeName;
    }

    @NotNull
    private static String getResultStatus(MonitorQueryRecordBean dto) {
        if (dto.isSuccess()) {
            return "正常";
        } else {
            if ("0011".equals(dto.getErrorCode())) {
                return "数据量异常";
            }
        }
        return "系统异常";
    }

    private MonitorIssueRecordBean getIssueRecord(MonitorDetailQueryResultDTO issue) {
        return null;
    }

    @Override
    public void cleanBefore(long timestamp) {
        imagePersistence.deleteBefore(timestamp);
    }

    /**
     * Id and display-name pair that getMonitorUsers returns; the value methods below compare and
     * hash both fields, nulls included.
     */
    public static class UserNameBean {

        private String userId;
        private String userName;

        public String getUserId() {
            return this.userId;
        }

        public String getUserName() {
            return this.userName;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        /**
         * Two beans are equal when both userId and userName match, with null equal only to null;
         * canEqual lets a subclass refuse equality with this type, which keeps the check
         * symmetric.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof UserNameBean)) {
                return false;
            } else {
                UserNameBean other = (UserNameBean) o;
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    Object this$userId = this.getUserId();
                    Object other$userId = other.getUserId();
                    if (this$userId == null) {
                        if (other$userId != null) {
                            return false;
                        }
                    } else if (!this$userId.equals(other$userId)) {
                        return false;
                    }

                    Object this$userName = this.getUserName();
                    Object other$userName = other.getUserName();
                    if (this$userName == null) {
                        return other$userName == null;
                    } else return this$userName.equals(other$userName);
                }
            }
        }

        /**
         * Subclasses that add state can override this to return false for plain UserNameBean
         * instances, so equals stays symmetric.
         */
        protected boolean canEqual(Object other) {
            return other instanceof UserNameBean;
        }

        /**
         * Mixes both fields with the multiplier 59 and uses 43 for a null field; with both fields
         * null the result is (1 * 59 + 43) * 59 + 43 = 6061.
         */
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $userId = this.getUserId();
            result = result * 59 + ($userId == null ? 43 : $userId.hashCode());
            Object $userName = this.getUserName();
            result = result * 59 + ($userName == null ? 43 : $userName.hashCode());
            return result;
        }

        public String toString() {
            return "FineMonitorService.UserNameBean(userId=" + this.getUserId() + ", userName=" + this.getUserName() + ")";
        }

        public UserNameBean(String userId, String userName) {
            this.userId = userId;
            this.userName = userName;
        }
    }
}
