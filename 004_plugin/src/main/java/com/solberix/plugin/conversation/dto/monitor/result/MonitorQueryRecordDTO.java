/*
 * Flattens a stored query record bean into a display record. It copies the raw fields and resolves
 * the subject name and user display name through the conversation utilities. It also converts the
 * nested feedback, disambiguation and missing-word lists. fromQueryRecordBean is the entry point:
 * it calls getDetail for each non-like feedback entry and transferConfirmableWord for both word
 * lists. A list that is null on the bean stays null here rather than becoming empty, and the
 * factory never sets totalCount.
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
import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public class MonitorQueryRecordDTO {
    String queryId;
    String subjectId;
    String subjectName;
    String queryType;
    String sentence;
    long queryTime;
    String userId;
    String userName;
    boolean multipleTurn;
    boolean success;
    String errorCode;
    String errorDetail;
    String remark;
    List<FeedbackDetailBean> feedback;
    List<Map<String, String>> disambiguation;
    List<Map<String, String>> missingWord;
    long totalCount;
    /**
     * recordBean and its sentence are dereferenced without checks, so both must be non-null. The
     * name lookups run once per record.
     */
    public static MonitorQueryRecordDTO fromQueryRecordBean(MonitorQueryRecordBean recordBean) {
        MonitorQueryRecordDTO monitorQueryRecordDTO = new MonitorQueryRecordDTO();
        monitorQueryRecordDTO.setQueryId(recordBean.getQueryId());
        monitorQueryRecordDTO.setSubjectId(recordBean.getSubjectId());
        monitorQueryRecordDTO.setSubjectName(ConversationSubjectUtil.getSubjectNameBySubjectId(recordBean.getSubjectId()));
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

        if (recordBean.getFeedbackRecordList() != null) {
            monitorQueryRecordDTO.setFeedback(recordBean.getFeedbackRecordList().stream()
                    .map(f -> {
                        // Likes carry an empty detail string. Every other feedback type, not only
                        // DISLIKE, is stored as DISLIKE with its detail taken from getDetail.
                        if (f.getFeedbackType() == FeedbackType.LIKE) {
                            return new FeedbackDetailBean(FeedbackType.LIKE, "");
                        } else {
                            return new FeedbackDetailBean(FeedbackType.DISLIKE, getDetail(f));
                        }
                    }).collect(Collectors.toList()));
        }

        // Both word lists go through the same conversion, so each entry in either list has the
        // same two keys.
        if (recordBean.getDisambiguationRecordList() != null) {
            monitorQueryRecordDTO.setDisambiguation(transferConfirmableWord(recordBean.getDisambiguationRecordList()));
        }
        if (recordBean.getMissingWordRecordList() != null) {
            monitorQueryRecordDTO.setMissingWord(transferConfirmableWord(recordBean.getMissingWordRecordList()));
        }
        return monitorQueryRecordDTO;
    }

    /**
     * The result is null when no dislike type was recorded. When the type's enum name is OTHER,
     * the free-text detail is returned. Otherwise the enum name itself is returned.
     */
    @Nullable
    private static String getDetail(MonitorFeedbackRecordBean f) {
        if (f.getDislikeType() == null) {
            return null;
        }
        // Matching is done on the enum name string, so OTHER is found by name rather than by a
        // constant reference.
        if (StringUtils.equals(f.getDislikeType().name(), "OTHER")) {
            return f.getDislikeDetail();
        }
        return f.getDislikeType().name();
    }


    /**
     * Turns each confirmable word into a new map with the keys word and confirmField, in input
     * order. An empty input gives an empty list.
     */
    private static List<Map<String, String>> transferConfirmableWord(List<MonitorConfirmableWordBean> confirmableWordBeans) {
        List<Map<String, String>> confirmableWordList = new ArrayList<>();
        for (MonitorConfirmableWordBean confirmableWordBean : confirmableWordBeans) {
            Map<String, String> map = new HashMap<>();
            map.put("word", confirmableWordBean.getWord());
            // confirmField is qualified as tableName.fieldName only when the table id and field
            // name are both non-empty and the subject is not a DC subject. For example, table name
            // orders and field amount give orders.amount.
            if (StringUtils.isNotEmpty(confirmableWordBean.getTableId())
                    && StringUtils.isNotEmpty(confirmableWordBean.getFieldName())
                    && !ConversationSubjectUtil.isDCSubjectId(confirmableWordBean.getSubjectId())) {
                String tableName = ConversationSubjectUtil.getTableName(confirmableWordBean.getSubjectId(),
                        confirmableWordBean.getTableId());
                map.put("confirmField", String.format("%s.%s", tableName, confirmableWordBean.getFieldName()));
            } else {
                // In the other cases the bare field name is stored, and it may itself be empty or
                // null.
                map.put("confirmField", confirmableWordBean.getFieldName());
            }
            confirmableWordList.add(map);
        }
        return confirmableWordList;
    }
}
