/*
 * Turns a stored query monitoring record into a flat record for display, adding a subject name and
 * a user display name looked up by id. fromQueryRecordBean copies the scalar fields and then
 * converts the optional feedback, disambiguation and missing-word lists. Each of those lists stays
 * unset when its source list is null. getDetail supplies the text for dislike feedback.
 * transferConfirmableWord turns each confirmable word into a small map holding the word and the
 * field it was confirmed against. The factory method does not fill totalCount.
 */
package com.solberix.plugin.conversation.dto.monitor.result;

import com.solberix.plugin.ai.base.monitor.record.FeedbackType;
import com.solberix.plugin.ai.base.monitor.record.MonitorConfirmableWordBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorFeedbackRecordBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.ConversationUserUtil;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class MonitorQueryRecordDTO {

    private String queryId;

    private String subjectId;

    private String subjectName;

    private String queryType;

    private String sentence;

    private long queryTime;

    private String userId;

    private String userName;
    /**
     * 是否追问
     */
    private boolean multipleTurn;
    private boolean success;

    private String errorCode;

    private String errorDetail;

    private String queryMode;

    private String remark;

    private List<FeedbackDetailBean> feedback;

    /**
     * Each entry has the keys word and confirmField, built by transferConfirmableWord; missingWord
     * below uses the same shape.
     */
    private List<Map<String, String>> disambiguation;

    private List<Map<String, String>> missingWord;

    /**
     * fromQueryRecordBean does not set this, so it stays 0 unless a caller sets it.
     */
    private long totalCount;

    public static MonitorQueryRecordDTO fromQueryRecordBean(MonitorQueryRecordBean recordBean) {
        MonitorQueryRecordDTO monitorQueryRecordDTO = new MonitorQueryRecordDTO();
        monitorQueryRecordDTO.setQueryId(recordBean.getQueryId());
        monitorQueryRecordDTO.setSubjectId(recordBean.getSubjectId());
        // The subject name and the user display name are looked up from their ids at conversion
        // time rather than read from the record.
        monitorQueryRecordDTO.setSubjectName(ConversationSubjectUtil.getSubjectNameBySubjectId(recordBean.getSubjectId()));
        // The record's sentence and query type must be non-null, since both are dereferenced
        // without a check.
        monitorQueryRecordDTO.setSentence(recordBean.getSentence().getQuery());
        monitorQueryRecordDTO.setQueryTime(recordBean.getQueryTime());
        monitorQueryRecordDTO.setQueryType(recordBean.getQueryType().getValue());
        monitorQueryRecordDTO.setUserId(recordBean.getUserId());
        monitorQueryRecordDTO.setUserName(ConversationUserUtil.getDisplayNameByUserId(recordBean.getUserId()));
        monitorQueryRecordDTO.setMultipleTurn(recordBean.isMultipleTurn());
        monitorQueryRecordDTO.setSuccess(recordBean.isSuccess());
        monitorQueryRecordDTO.setErrorCode(recordBean.getErrorCode());
        monitorQueryRecordDTO.setErrorDetail(recordBean.getErrorDetail());
        monitorQueryRecordDTO.setRemark(recordBean.getRemark());
        monitorQueryRecordDTO.setQueryMode(recordBean.getQueryMode());
        // A null feedback list leaves feedback null rather than empty, while an empty source list
        // gives an empty result.
        if (recordBean.getFeedbackRecordList() != null) {
            monitorQueryRecordDTO.setFeedback(recordBean.getFeedbackRecordList().stream().map(f -> {
                // Any type other than LIKE is recorded as DISLIKE with detail text from getDetail;
                // a like always carries an empty detail.
                if (f.getFeedbackType() == FeedbackType.LIKE) {
                    return new FeedbackDetailBean(FeedbackType.LIKE, "");
                } else {
                    return new FeedbackDetailBean(FeedbackType.DISLIKE, getDetail(f));
                }
            }).collect(Collectors.toList()));
        }
        if (recordBean.getDisambiguationRecordList() != null) {
            monitorQueryRecordDTO.setDisambiguation(transferConfirmableWord(recordBean.getDisambiguationRecordList()));
        }
        if (recordBean.getMissingWordRecordList() != null) {
            monitorQueryRecordDTO.setMissingWord(transferConfirmableWord(recordBean.getMissingWordRecordList()));
        }
        return monitorQueryRecordDTO;
    }

    /**
     * Returns null when no dislike type is set. When the type's name is OTHER it returns the
     * free-text dislike detail, and otherwise the enum constant's name.
     */
    @Nullable
    private static String getDetail(MonitorFeedbackRecordBean f) {
        if (f.getDislikeType() == null) {
            return null;
        }
        // 其他
        if (StringUtils.equals(f.getDislikeType().name(), "OTHER")) {
            return f.getDislikeDetail();
        } else {
            return f.getDislikeType().name();
        }
    }

    /**
     * Builds one map per word, in input order. A word whose field cannot be qualified keeps the
     * raw field name as its confirmField.
     */
    private static List<Map<String, String>> transferConfirmableWord(List<MonitorConfirmableWordBean> confirmableWordBeans) {
        List<Map<String, String>> confirmableWordList = new ArrayList<>();
        for (MonitorConfirmableWordBean confirmableWordBean : confirmableWordBeans) {
            Map<String, String> map = new HashMap<>();
            map.put("word", confirmableWordBean.getWord());
            String fieldName = confirmableWordBean.getFieldName();
            // The transfer name falls back to the field name when unset, and it is used only in
            // the qualified form below.
            String transferName = confirmableWordBean.getTransferName() == null ? confirmableWordBean.getFieldName() : confirmableWordBean.getTransferName();
            String confirmField = fieldName;
            // The field is qualified only when the table id and field name are non-empty, the
            // subject is not a DC subject, and a table name resolves. For example, table name
            // orders with transfer name amount gives orders.amount. Otherwise the untransferred
            // fieldName stays, even if a transfer name exists.
            if (StringUtils.isNotEmpty(confirmableWordBean.getTableId())
                    && StringUtils.isNotEmpty(confirmableWordBean.getFieldName())
                    && !ConversationSubjectUtil.isDCSubjectId(confirmableWordBean.getSubjectId())) {
                String tableName = ConversationSubjectUtil.getTableName(confirmableWordBean.getSubjectId(), confirmableWordBean.getTableId());
                if (StringUtils.isNotEmpty(tableName)) {
                    confirmField = String.format("%s.%s", tableName, transferName);
                }
            }
            map.put("confirmField", confirmField);
            confirmableWordList.add(map);
        }
        return confirmableWordList;
    }

}
