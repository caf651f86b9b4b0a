/*
 * Maps one monitored query, with its parsed sentence, intention result and outcome, to and from
 * MonitorQueryRecordEntity. toEntity stores the sentence as JSON beside its plain query text, and
 * fromEntity uses that text to build a simple sentence when the JSON cannot be parsed. The
 * feedback, disambiguation and missing-word lists are not written as data: the entity only gets
 * two flags saying whether the last two are non-empty, and fromEntity leaves all three lists null.
 * fromEntity reads nothing from the instance it is called on and returns a fresh bean.
 */
package com.solberix.plugin.conversation.bean.monitor.record;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.intent.IntentModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.db.entity.BaseEntity;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

/**
 * 监控查询记录Bean
 */
@Data
public class MonitorQueryRecordBean implements MonitorRecordBean {
    private String queryId;

    private String subjectId;

    private QuerySentence sentence;

    private long queryTime;

    private String queryType;

    private String userId;

    /**
     * Stored by constant name. A null status is written as a null column and read back as null.
     */
    @Nullable
    private IntentionStatus intentionStatus;

    @Nullable
    private List<Intention> intention;

    private boolean multipleTurn;

    private boolean success;

    private String errorCode;

    private String errorDetail;

    private String remark;

    private String tagId;


    @Nullable
    private List<MonitorFeedbackRecordBean> feedbackRecordList;
    @Nullable
    private List<MonitorConfirmableWordBean> disambiguationRecordList;
    @Nullable
    private List<MonitorConfirmableWordBean> missingWordRecordList;

    @Override
    public MonitorQueryRecordEntity toEntity() {
        // sentence must be set, since its query text is read directly here. A null intention list
        // is written as a null column rather than as an empty JSON list.
        return new MonitorQueryRecordEntity(
                queryId,
                subjectId,
                ConversationMapper.write(sentence),
                sentence.getQuery(),
                queryTime,
                queryType,
                userId,
                intentionStatus == null ? null : intentionStatus.name(),
                intention == null ? null : ModelUtils.writeList(intention, IntentModel.class),
                multipleTurn,
                success,
                errorCode,
                errorDetail,
                CollectionUtils.isNotEmpty(disambiguationRecordList),
                CollectionUtils.isNotEmpty(missingWordRecordList),
                tagId);
    }

    @Override
    public MonitorRecordBean fromEntity(BaseEntity entity) {
        // The cast throws ClassCastException for any other entity type, so callers must pass a
        // MonitorQueryRecordEntity.
        MonitorQueryRecordEntity queryRecordEntity = (MonitorQueryRecordEntity) entity;
        MonitorQueryRecordBean queryRecordBean = new MonitorQueryRecordBean();
        queryRecordBean.setQueryId(queryRecordEntity.getQueryId());
        queryRecordBean.setSubjectId(queryRecordEntity.getSubjectId());
        // Sentence字段无法解析时，用查询文本构造简单句子
        try {
            QuerySentence parsedSentence = ConversationMapper.read(queryRecordEntity.getSentence(), QuerySentence.class);
            queryRecordBean.setSentence(parsedSentence);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("json parse error:", e);
            queryRecordBean.setSentence(QuerySentence.createSimpleSentence(queryRecordEntity.getQuery()));
        }
        queryRecordBean.setQueryTime(queryRecordEntity.getQueryTime());
        queryRecordBean.setQueryType(queryRecordEntity.getQueryType());
        queryRecordBean.setUserId(queryRecordEntity.getUserId());
        if (queryRecordEntity.getIntentionStatus() != null) {
            // Unlike the JSON fields, this sits outside any try, so a stored name that matches no
            // IntentionStatus constant makes valueOf throw out of fromEntity.
            queryRecordBean.setIntentionStatus(IntentionStatus.valueOf(queryRecordEntity.getIntentionStatus()));
        }
        // intention字段可能是数组或单个对象格式
        try {
            // Both a real null and the literal text "null", which a JSON writer emits for a null
            // value, mean there is no intention. The format is chosen by the first character
            // alone: "[{...}]" goes to the list reader, while "{...}" is read as one Intention
            // wrapped in a one-element list.
            if (queryRecordEntity.getIntention() != null && !StringUtils.equals("null", queryRecordEntity.getIntention())) {
                if (queryRecordEntity.getIntention().startsWith("[")) {
                    // 数组格式
                    queryRecordBean.setIntention(IntentionUtils.safeReadIntentionList(queryRecordEntity.getIntention()));
                } else {
                    // 单个对象格式
                    queryRecordBean.setIntention(Collections.singletonList(ModelUtils.readMapperValue(queryRecordEntity.getIntention(), Intention.class)));
                }
            } else {
                queryRecordBean.setIntention(null);
            }
        } catch (Exception e) {
            // Any parse failure, in either format, leaves intention null, the same as when no
            // intention is stored.
            FineLoggerFactory.getLogger().error("json parse error:", e);
            queryRecordBean.setIntention(null);
        }
        queryRecordBean.setMultipleTurn(queryRecordEntity.isMultipleTurn());
        queryRecordBean.setSuccess(queryRecordEntity.isSuccess());
        queryRecordBean.setErrorCode(queryRecordEntity.getErrorCode());
        queryRecordBean.setErrorDetail(queryRecordEntity.getErrorDetail());
        queryRecordBean.setRemark(queryRecordEntity.getRemark());
        queryRecordBean.setTagId(queryRecordEntity.getTagId());
        return queryRecordBean;
    }
}
