/*
 * Builds a monitoring view of one recorded query from a MonitorQueryRecordBean.
 * fromQueryRecordBean copies the bean's scalar fields, resolves the subject and user ids to
 * display names through the utility classes, and then converts each optional record list. Feedback
 * entries become LIKE or DISLIKE details through getDetail, while disambiguation and missing-word
 * entries go through transferConfirmableWord and become word/confirmField maps. Lists that are
 * absent on the bean stay null here rather than becoming empty lists.
 */
package com.solberix.plugin.conversation.dto.monitor.result;

import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.bean.monitor.record.FeedbackType;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorConfirmableWordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorFeedbackRecordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.ConversationUserUtil;
import com.fr.stable.StringUtils;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

    private boolean multipleTurn;

    private boolean success;

    private String errorCode;

    private String errorDetail;

    private String remark;

    private List<FeedbackDetailBean> feedback;

    private List<Map<String, String>> disambiguation;

    private List<Map<String, String>> missingWord;

    /**
     * fromQueryRecordBean does not fill this field, so it stays 0 unless a caller sets it.
     */
    private long totalCount;

    public static MonitorQueryRecordDTO fromQueryRecordBean(MonitorQueryRecordBean recordBean) {
        MonitorQueryRecordDTO monitorQueryRecordDTO = new MonitorQueryRecordDTO();
        monitorQueryRecordDTO.setQueryId(recordBean.getQueryId());
        monitorQueryRecordDTO.setSubjectId(recordBean.getSubjectId());
        monitorQueryRecordDTO.setSubjectName(ConversationSubjectUtil.getSubjectNameBySubjectId(recordBean.getSubjectId()));
        // The bean's sentence must be non-null, because its query text is read directly.
        monitorQueryRecordDTO.setSentence(recordBean.getSentence().getQuery());
        monitorQueryRecordDTO.setQueryTime(recordBean.getQueryTime());
        monitorQueryRecordDTO.setQueryType(recordBean.getQueryType());
        monitorQueryRecordDTO.setUserId(recordBean.getUserId());
        monitorQueryRecordDTO.setUserName(ConversationUserUtil.getDisplayNameByUserId(recordBean.getUserId()));
        monitorQueryRecordDTO.setMultipleTurn(recordBean.isMultipleTurn());
        monitorQueryRecordDTO.setSuccess(recordBean.isSuccess());
        monitorQueryRecordDTO.setErrorCode(recordBean.getErrorCode());
        monitorQueryRecordDTO.setErrorDetail(recordBean.getErrorDetail());
        monitorQueryRecordDTO.setRemark(recordBean.getRemark());
        // Each list is converted only when present; a null list leaves the matching field null.
        if (recordBean.getFeedbackRecordList() != null) {
            monitorQueryRecordDTO.setFeedback(
                    recordBean.getFeedbackRecordList()
                            .stream()
                            .map(f -> {
                                // Any feedback type other than LIKE is reported as DISLIKE, with
                                // its detail resolved by getDetail; a like carries an empty detail
                                // string.
                                if (f.getFeedbackType() == FeedbackType.LIKE) {
                                    return new FeedbackDetailBean(FeedbackType.LIKE, "");
                                } else {
                                    return new FeedbackDetailBean(FeedbackType.DISLIKE, getDetail(f));
                                }
                            })
                            .collect(Collectors.toList()));
        }
        if (recordBean.getDisambiguationRecordList() != null) {
            monitorQueryRecordDTO.setDisambiguation(transferConfirmableWord(recordBean.getDisambiguationRecordList()));
        }
        if (recordBean.getMissingWordRecordList() != null) {
            monitorQueryRecordDTO.setMissingWord(transferConfirmableWord(recordBean.getMissingWordRecordList()));
        }
        return monitorQueryRecordDTO;
    }

    @Nullable
    private static String getDetail(MonitorFeedbackRecordBean f) {
        // Returns null when no dislike type was chosen; a type named OTHER yields the free-text
        // dislikeDetail, and any other type yields its constant name.
        if (f.getDislikeType() == null) {
            return null;
        } else {
            if (StringUtils.equals(f.getDislikeType().name(), "OTHER")) {
                return f.getDislikeDetail();
            } else {
                return f.getDislikeType().name();
            }
        }
    }

    /**
     * Produces one map per input bean, in input order, with the keys word and confirmField; an
     * empty input gives an empty list.
     */
    private static List<Map<String, String>> transferConfirmableWord(List<MonitorConfirmableWordBean> confirmableWordBeans) {
        List<Map<String, String>> confirmableWordList = new ArrayList<>();
        for (MonitorConfirmableWordBean confirmableWordBean : confirmableWordBeans) {
            Map<String, String> map = new HashMap<>();
            map.put("word", confirmableWordBean.getWord());
            String fieldName = confirmableWordBean.getFieldName();
            String confirmField = fieldName;
            // confirmField defaults to the bare field name and is qualified as table.field only
            // when the table id and field name are both non-empty, the subject is not one
            // isDCSubjectId accepts, and the table name resolves to a non-empty string; for
            // example, table orders and field amount give orders.amount.
            if (StringUtils.isNotEmpty(confirmableWordBean.getTableId()) &&
                    StringUtils.isNotEmpty(confirmableWordBean.getFieldName()) &&
                    !ConversationSubjectUtil.isDCSubjectId(confirmableWordBean.getSubjectId())) {
                String tableName = ConversationSubjectUtil.getTableName(confirmableWordBean.getSubjectId(), confirmableWordBean.getTableId());
                if (StringUtils.isNotEmpty(tableName)) {
                    confirmField = String.format("%s.%s", tableName, fieldName);
                }
            }
            map.put("confirmField", confirmField);
            confirmableWordList.add(map);
        }
        return confirmableWordList;
    }

}
