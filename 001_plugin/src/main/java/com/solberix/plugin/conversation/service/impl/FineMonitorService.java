/*
 * Serves the conversation monitoring pages: it stores and fetches chart images per query, lists
 * the subjects, users and filter values a viewer may pick, reads and counts query records, and
 * exports them to an Excel sheet. Its collaborators are resolved once, when the object is built,
 * and all later calls share them. Images are keyed by query id, so persistImage either uses the
 * given id or falls back to the session's last query. The export path runs in order: filter and
 * sort the records, resolve subject names in one batch, build rows, truncate long cells, then
 * stream the workbook to the response.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQuerySortBean;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorIssueRecordBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorQueryRecordBean;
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
import com.solberix.plugin.ai.base.model.intent.IntentModel;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.ImagePersistence;
import com.solberix.plugin.ai.base.repository.MonitorRepo;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.MonitorService;
import com.solberix.plugin.conversation.service.optimize.MonitorIssueOptimizerManager;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.ConversationUserUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.conversation.util.excel.data.MonitorQueryRecordData;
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
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 默认监控组件
 *
 */
@AutoBind
public class FineMonitorService implements MonitorService {

    /** Excel每一格的字符串最大长度 */
    public static final int EXCEL_CELL_LENGTH_LIMIT = 32767;

    /** 最大导出记录数 */
    public static final int MAX_EXPORT_NUM = 100000;

    /**
     * Resolved from ConversationContext when the instance is built, so the context must already
     * hold these beans before this service is constructed.
     */
    private final MonitorRepo monitorRepo = ConversationContext.getBean(MonitorRepo.class);

    private final ImagePersistence imagePersistence = (ImagePersistence) ConversationPersistenceManager.IMAGE.getPersistence();

    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);

    private final ConversationSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSessionManager.class);

    /**
     * DateTimeFormatter is immutable, so one static instance can be shared by concurrent exports.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void persistImage(@Nullable String queryId, String image, @NotNull String chatSessionId) {
        if (!StringUtils.isEmpty(queryId)) {
            imagePersistence.persist(image, queryId);
        } else {
            final Optional<ConversationSession> session = subjectSessionManager.getSession(chatSessionId);

            if (session.isPresent()) {
                final Optional<String> lastQueryId = session.get().getLastQueryId();

                lastQueryId.ifPresent(s -> imagePersistence.persist(image, s));
            }
        }
    }

    @Override
    public String getImage(String queryId) {
        final Optional<String> imageOptional = imagePersistence.get(queryId);

        if (imageOptional.isPresent()) {
            return imageOptional.get();
        } else {
            throw new ImageNotFoundException(queryId);
        }
    }

    @Override
    public List<SubjectNameBean> getMonitorSubjects(UserAuthority userAuthority) {
        final List<SubjectNameBean> subjectNameBeans = new ArrayList<>();
        final List<String> allSubjectIds = monitorRepo.getAllSubjectIds();
        final List<SimpleSubjectBean> subjectInfoByIds = conversationSubjectService.getSubjectInfoByIds(allSubjectIds, userAuthority);

        for (SimpleSubjectBean subjectInfoById : subjectInfoByIds) {
            //只对有主题编辑权限的用户开放权限
            if (subjectInfoById.isEditable()) {
                subjectNameBeans.add(new SubjectNameBean(subjectInfoById.getId(), subjectInfoById.getName()));
            }
        }

        // The built-in data-center subject is added only when the caller is an admin and the
        // repository actually holds records for it. It is appended after the editable subjects.
        if (UserAuthorityUtil.isAdmin(userAuthority) && allSubjectIds.contains("QA_DATA_CENTER_SUBJECT_ID")) {
            // 内置的数据中心主题，只有管理员能看到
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
        final List<UserNameBean> userNameBeans = new ArrayList<>();
        final List<String> allUserIds = monitorRepo.getUserIds(authorizedSubjectIds);

        for (String userId : allUserIds) {
            userNameBeans.add(new UserNameBean(userId, ConversationUserUtil.getDisplayNameByUserId(userId)));
        }
        return userNameBeans;
    }

    @Override
    public MonitorFilterValuesDTO getFilterValues(List<String> subjectIds) {
        // 过滤器里的用户名，只取10000条记录中的用户
        final List<MonitorFilterValuesDTO.UserIdName> userNameBeans = new ArrayList<>();

        try {
            // The id list is wrapped in a HashSet, so repeated user ids from many records become
            // one value in the IN restriction. Only the id, realName and userName columns are
            // fetched, in that order, which is the order the row is read below.
            AuthorityContext.getInstance().getUserController()
                    .findColumns(QueryFactory.create().addRestriction(
                            RestrictionFactory.in("id", new HashSet<>(monitorRepo.getLimitRecordsUserIds(subjectIds, 10000)))),
                            new String[]{"id", "realName", "userName"}).forEach(userInfo -> {
                        // A row is used only if it has exactly the three requested columns. Any
                        // other row is logged and skipped, so one bad row does not fail the whole
                        // list.
                        if (userInfo.length == 3) {
                            final String userId = String.valueOf(userInfo[0]);
                            final String realName = (String) userInfo[1];
                            final String userName = (String) userInfo[2];

                            // 组装用户名称
                            final String displayName = getDisplayName(realName, userName);

                            userNameBeans.add(new MonitorFilterValuesDTO.UserIdName(userId, displayName));
                        } else {
                            FineLoggerFactory.getLogger().info("user info length is not 3");
                        }
                    });
        } catch (Exception e) {
            // Any failure of the user lookup, checked or not, is rethrown unchecked, so the method
            // returns no partial filter values.
            throw new RuntimeException(e);
        }

        // Missing words and disambiguations are read for the same subject ids but without the
        // 10000-record limit applied to users.
        final List<String> missingWords = monitorRepo.getMissingWords(subjectIds);
        final List<String> disambiguations = monitorRepo.getDisambiguations(subjectIds);

        return new MonitorFilterValuesDTO(userNameBeans, missingWords, disambiguations);
    }

    /**
     * Falls back to the user name when the real name is empty. For example, ("", "u1") gives
     * "u1(u1)", and ("Ann", "u1") gives "Ann(u1)".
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
    public MonitorQueryResultDTO getConversationDetail(MonitorConversationDetailDTO detailDTO,
                                                       UserAuthority userAuthority) {
        final MonitorQueryTemplateBean monitorQueryTemplateBean = MonitorQueryTemplateBean.fromDTO(detailDTO);
        final List<MonitorQueryRecordBean> queryRecords = this.monitorRepo.getQueryRecords(monitorQueryTemplateBean);
        final List<MonitorQueryRecordDTO> queryRecordDTOS = queryRecords.stream().map(MonitorQueryRecordDTO::fromQueryRecordBean).collect(Collectors.toList());

        return new MonitorQueryResultDTO(queryRecordDTOS);
    }

    @Override
    public long getConversationDetailCount(MonitorConversationDetailDTO detailDTO, UserAuthority userAuthority) {
        final MonitorQueryTemplateBean monitorQueryTemplateBean = MonitorQueryTemplateBean.fromDTO(detailDTO);

        return this.monitorRepo.getTotalCount(monitorQueryTemplateBean);
    }

    @Override
    public void updateRemark(String queryId, String remark) {
        monitorRepo.updateRemark(queryId, remark);
    }

    @Override
    public void updateError(String queryId, String errorCode, String errorDetail, UserAuthority userAuthority) {
        monitorRepo.updateError(queryId, errorCode, errorDetail, userAuthority);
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
        final List<MonitorIssueRecordBean> issueRecords = issues.stream().map(this::getIssueRecord).collect(Collectors.toList());

        for (MonitorIssueRecordBean issueRecord : issueRecords) {
            MonitorIssueOptimizerManager.getInstance().optimize(issueRecord);
        }
    }

    @Override
    public void exportQueryRecord(ServletOutputStream outputStream, MonitorConversationDetailDTO detailDTO) {
        final MonitorQueryTemplateBean monitorQueryTemplateBean = MonitorQueryTemplateBean.fromDTO(detailDTO);
        final MonitorQuerySortBean sort = new MonitorQuerySortBean();

        sort.setColumnName("queryTime");
        sort.setDesc(true);
        monitorQueryTemplateBean.setSort(sort);

        final List<MonitorQueryRecordBean> allQueryRecords = this.monitorRepo.getQueryRecordsWithoutAssociations(monitorQueryTemplateBean);
        // Distinct subject ids are collected so that names are resolved in one batch call rather
        // than once per record. The lookup's name suggests ids without a known subject still get
        // an entry.
        final Set<String> subjectIdSet = allQueryRecords.stream().map(MonitorQueryRecordBean::getSubjectId).collect(Collectors.toSet());
        final Map<String, String> subjectId2SubjectNameMap = ConversationSubjectUtil
                .getSubjectNamesBySubjectIdsWithUnknownSubject(new ArrayList<>(subjectIdSet));
        final List<MonitorQueryRecordData> monitorQueryRecordDataList = allQueryRecords.stream().map(bean -> buildMonitorQueryRecordData(bean, subjectId2SubjectNameMap)).collect(Collectors.toList());

        // Must run after the rows are built and before writing, because it edits the row objects
        // in place.
        truncateExcelDataIfNecessary(monitorQueryRecordDataList);

        // The header row comes from MonitorQueryRecordData's fields, and every row goes into one
        // sheet named "Sheet1".
        final ExcelWriter excelWriter = EasyExcel.write(outputStream).head(MonitorQueryRecordData.class).build();
        final WriteSheet writeSheet = EasyExcel.writerSheet("Sheet1").build();

        try {
            excelWriter.write(monitorQueryRecordDataList, writeSheet);
        } finally {
            // finish runs even if the write throws, so the writer's resources are always released
            // and whatever was written is flushed to the response.
            excelWriter.finish();
        }
    }

    /**
     * 如果字段长度超限，截取字段
     */
    private static void truncateExcelDataIfNecessary(final List<MonitorQueryRecordData> monitorQueryRecordDataList) {
        // Only the four free-text columns are checked here. Other fields, such as the user name or
        // error code, are written as they are.
        for (MonitorQueryRecordData monitorQueryRecordData : monitorQueryRecordDataList) {
            monitorQueryRecordData.setIntention(
                    truncateExcelDataIfNecessary(monitorQueryRecordData.getIntention()));

            monitorQueryRecordData.setQuery(
                    truncateExcelDataIfNecessary(monitorQueryRecordData.getQuery()));

            monitorQueryRecordData.setSentence(
                    truncateExcelDataIfNecessary(monitorQueryRecordData.getSentence()));

            monitorQueryRecordData.setErrorDetail(
                    truncateExcelDataIfNecessary(monitorQueryRecordData.getErrorDetail()));
        }
    }

    /**
     * Null and empty values are returned unchanged. A string of 32767 characters or more is cut to
     * its first 32766. For example, a 40000-character query becomes 32766 characters, while a
     * 32766-character one stays whole.
     */
    private static String truncateExcelDataIfNecessary(@Nullable String str) {
        if (StringUtils.isEmpty(str)) {
            return str;
        }

        if (str.length() >= EXCEL_CELL_LENGTH_LIMIT) {
            return str.substring(0, EXCEL_CELL_LENGTH_LIMIT - 1);
        } else {
            return str;
        }
    }

    @NotNull
    private static MonitorQueryRecordData buildMonitorQueryRecordData(MonitorQueryRecordBean bean, Map<String, String> subjectId2SubjectNameMap) {
        final MonitorQueryRecordData monitorQueryRecordData = new MonitorQueryRecordData();
        // The sentence must be non-null here, because its query text is read without a check.
        monitorQueryRecordData.setQuery(bean.getSentence().getQuery());

        // queryTime is in epoch milliseconds and is shown in the server's default time zone. For
        // example, 0 gives "1970-01-01 00:00:00" on a UTC server.
        final String timeString = DATE_TIME_FORMATTER
                .format(LocalDateTime.ofInstant(Instant.ofEpochMilli(bean.getQueryTime()),
                        ZoneId.systemDefault()));

        monitorQueryRecordData.setQueryTime(timeString);

        // A null query type gives a null value, and getQueryTypeName turns that into an empty
        // label instead of the data-question default.
        final String queryType = bean.getQueryType() == null ? null : bean.getQueryType().getValue();
        final String queryTypeName = getQueryTypeName(queryType);

        monitorQueryRecordData.setQueryType(queryTypeName);
        // The intention list is written as a serialized string, which is why it is one of the
        // columns checked for length before export.
        monitorQueryRecordData.setIntention(bean.getIntention() == null? null : ConversationMapper.writeList(bean.getIntention(), IntentModel.class));
        monitorQueryRecordData.setErrorCode(bean.getErrorCode());
        monitorQueryRecordData.setErrorDetail(bean.getErrorDetail());

        final String resultStatus = getResultStatus(bean);

        monitorQueryRecordData.setResultStatus(resultStatus);
        monitorQueryRecordData.setSentence(ConversationMapper.write(bean.getSentence()));
        // The boolean flag is shown as the Chinese yes/no text, not as true/false.
        monitorQueryRecordData.setMultipleTurn(bean.isMultipleTurn() ? "是" : "否");
        monitorQueryRecordData.setUserName(ConversationUserUtil.getDisplayNameByUserId(bean.getUserId()));
        // A subject id with no entry in the map gives a null name, so the cell is left blank.
        monitorQueryRecordData.setSubjectName(subjectId2SubjectNameMap.get(bean.getSubjectId()));
        // A null intention status becomes an empty string, so the cell is blank rather than
        // "null".
        monitorQueryRecordData.setIntentionStatus(bean.getIntentionStatus() != null? bean.getIntentionStatus().toString() : "");
        return monitorQueryRecordData;
    }

    @NotNull
    private static String getQueryTypeName(String queryType) {
        String queryTypeName = "";

        if (StringUtils.isEmpty(queryType)) {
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
        }

        if ("0011".equals(dto.getErrorCode())) {
            return "数据量异常";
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

    @Data
    @AllArgsConstructor
    public static class UserNameBean {
        private String userId;
        private String userName;
    }

}
