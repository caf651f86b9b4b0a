/*
 * Converts one monitored query record between an in-memory bean and its persistence entity.
 * toEntity flattens the bean: the sentence and intention list become serialized strings, the query
 * text is also stored on its own, the status becomes its enum name, and the disambiguation and
 * missing-word lists shrink to emptiness flags. fromEntity builds a new bean from an entity and
 * falls back when its stored JSON cannot be read. fromEntity never fills the three record lists,
 * so they come back null.
 */
package com.solberix.plugin.ai.base.monitor.record;

import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.model.intent.IntentModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.db.entity.BaseEntity;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class MonitorQueryRecordBean implements MonitorRecordBean {

    private String queryId;

    private String subjectId;
    /**
     * Must be set before toEntity, which dereferences it. Its query text is stored separately so a
     * sentence can be rebuilt when the JSON cannot be read.
     */
    private QuerySentence sentence;

    private long queryTime;

    private QueryType queryType;

    private String userId;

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

    private String queryMode;

    /**
     * Neither written by toEntity nor restored by fromEntity.
     */
    @Nullable
    private List<MonitorFeedbackRecordBean> feedbackRecordList;

    /**
     * For this list and the next, only whether it is non-empty reaches the entity, so the list
     * contents are lost on a round trip.
     */
    @Nullable
    private List<MonitorConfirmableWordBean> disambiguationRecordList;

    @Nullable
    private List<MonitorConfirmableWordBean> missingWordRecordList;

    @Override
    public MonitorQueryRecordEntity toEntity() {
        return new MonitorQueryRecordEntity(
                queryId,
                subjectId,
                ConversationMapper.write(sentence),
                sentence.getQuery(),
                queryTime,
                queryType.getValue(),
                userId,
                intentionStatus == null ? null : intentionStatus.name(),
                (intention == null) ? null : ModelUtils.writeList(intention, IntentModel.class),
                multipleTurn,
                success,
                errorCode,
                errorDetail,
                CollectionUtils.isNotEmpty(disambiguationRecordList),
                CollectionUtils.isNotEmpty(missingWordRecordList),
                tagId,
                queryMode
        );
    }

    @Override
    public MonitorRecordBean fromEntity(BaseEntity entity) {
        // Throws ClassCastException for any other entity type. The receiver's own fields are
        // ignored and a fresh bean is returned.
        MonitorQueryRecordEntity queryRecordEntity = (MonitorQueryRecordEntity) entity;
        MonitorQueryRecordBean queryRecordBean = new MonitorQueryRecordBean();
        queryRecordBean.setQueryId(queryRecordEntity.getQueryId());
        queryRecordBean.setSubjectId(queryRecordEntity.getSubjectId());
        try {
            QuerySentence read = ConversationMapper.read(queryRecordEntity.getSentence(), QuerySentence.class);
            queryRecordBean.setSentence(read);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("json parse error:", e);
            // Uses the plain query column instead, so the record still loads with a simple
            // sentence.
            queryRecordBean.setSentence(QuerySentence.createSimpleSentence(queryRecordEntity.getQuery()));
        }
        queryRecordBean.setQueryTime(queryRecordEntity.getQueryTime());
        queryRecordBean.setQueryType(QueryType.fromValue(queryRecordEntity.getQueryType()));
        queryRecordBean.setUserId(queryRecordEntity.getUserId());
        if (queryRecordEntity.getIntentionStatus() != null) {
            // An unknown stored name makes valueOf throw, and this call sits outside both try
            // blocks, so the whole read fails.
            queryRecordBean.setIntentionStatus(IntentionStatus.valueOf(queryRecordEntity.getIntentionStatus()));
        }
        try {
            // The literal text "null" is treated like a missing column.
            if (queryRecordEntity.getIntention() != null && !StringUtils.equals("null", queryRecordEntity.getIntention())) {
                // A leading bracket means a JSON array, read as a list. Any other text is read as
                // one intention and wrapped, so "[{..},{..}]" yields two entries and "{..}" yields
                // one.
                if (queryRecordEntity.getIntention().startsWith("[")) {
                    queryRecordBean.setIntention(IntentionUtils.safeReadIntentionList(queryRecordEntity.getIntention()));
                } else {
                    queryRecordBean.setIntention(Collections.singletonList(ModelUtils.readMapperValue(queryRecordEntity.getIntention(), Intention.class)));
                }
            } else {
                queryRecordBean.setIntention(null);
            }
        } catch (Exception e) {
            // A malformed intention only drops that field, leaving the rest of the record
            // readable.
            FineLoggerFactory.getLogger().error("json parse error:", e);
            queryRecordBean.setIntention(null);
        }
        queryRecordBean.setMultipleTurn(queryRecordEntity.isMultipleTurn());
        queryRecordBean.setSuccess(queryRecordEntity.isSuccess());
        queryRecordBean.setErrorCode(queryRecordEntity.getErrorCode());
        queryRecordBean.setErrorDetail(queryRecordEntity.getErrorDetail());
        queryRecordBean.setRemark(queryRecordEntity.getRemark());
        queryRecordBean.setTagId(queryRecordEntity.getTagId());
        queryRecordBean.setQueryMode(queryRecordEntity.getQueryMode());
        return queryRecordBean;
    }
}
