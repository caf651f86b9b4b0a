/*
 * Carries one user query with its outcome, and converts it to and from the persisted
 * MonitorQueryRecordEntity. toEntity serializes the sentence and intention to JSON, stores the
 * status by enum name and reduces the confirmable-word lists to presence flags. fromEntity
 * reverses this into a fresh bean and recovers from JSON parse errors instead of throwing. Lombok
 * @Data supplies the setters fromEntity relies on.
 */
package com.solberix.plugin.conversation.bean.monitor.record;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.entity.BaseEntity;

import java.util.List;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class MonitorQueryRecordBean implements MonitorRecordBean {
    private String queryId;
    private String subjectId;
    private QuerySentence sentence;
    private long queryTime;
    private String queryType;
    private String userId;
    @Nullable
    private IntentionStatus intentionStatus;
    @Nullable
    private Intention intention;
    private boolean multipleTurn;
    private boolean success;
    private String errorCode;
    private String errorDetail;
    private String remark;
    @Nullable
    private List<MonitorFeedbackRecordBean> feedbackRecordList;
    @Nullable
    private List<MonitorConfirmableWordBean> disambiguationRecordList;
    @Nullable
    private List<MonitorConfirmableWordBean> missingWordRecordList;

    @Override
    public MonitorQueryRecordEntity toEntity() {
        // sentence must be non-null because its query text is read directly. That text is stored
        // beside the JSON so fromEntity can rebuild a simple sentence when the JSON fails to
        // parse. feedbackRecordList and remark are not passed, and each word list becomes a single
        // non-empty flag.
        return new MonitorQueryRecordEntity(
                queryId,
                subjectId,
                ConversationMapper.write(sentence),
                sentence.getQuery(),
                queryTime,
                queryType,
                userId,
                intentionStatus == null ? null : intentionStatus.name(),
                ConversationMapper.write(intention),
                multipleTurn,
                success,
                errorCode,
                errorDetail,
                CollectionUtils.isNotEmpty(disambiguationRecordList),
                CollectionUtils.isNotEmpty(missingWordRecordList));
    }

    @Override
    public MonitorRecordBean fromEntity(BaseEntity entity) {
        // Any other entity type fails here with ClassCastException. The result is a new bean, so
        // this instance stays unchanged.
        MonitorQueryRecordEntity queryRecordEntity = (MonitorQueryRecordEntity) entity;
        MonitorQueryRecordBean queryRecordBean = new MonitorQueryRecordBean();
        queryRecordBean.setQueryId(queryRecordEntity.getQueryId());
        queryRecordBean.setSubjectId(queryRecordEntity.getSubjectId());
        try {
            // On any exception, the plain query column is wrapped as a simple sentence, so bad
            // JSON still yields a sentence.
            QuerySentence read = ConversationMapper.read(queryRecordEntity.getSentence(), QuerySentence.class);
            queryRecordBean.setSentence(read);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("json parse error:", e);
            queryRecordBean.setSentence(QuerySentence.createSimpleSentence(queryRecordEntity.getQuery()));
        }
        queryRecordBean.setQueryTime(queryRecordEntity.getQueryTime());
        queryRecordBean.setQueryType(queryRecordEntity.getQueryType());
        queryRecordBean.setUserId(queryRecordEntity.getUserId());
        // A stored name with no matching IntentionStatus constant makes valueOf throw
        // IllegalArgumentException, which is not caught.
        if (queryRecordEntity.getIntentionStatus() != null) {
            queryRecordBean.setIntentionStatus(IntentionStatus.valueOf(queryRecordEntity.getIntentionStatus()));
        }
        try {
            // Only JSON processing errors are caught here, and the intention becomes null rather
            // than a fallback value.
            queryRecordBean.setIntention(ModelUtils.mapper.readValue(queryRecordEntity.getIntention(), Intention.class));
        } catch (JsonProcessingException e) {
            FineLoggerFactory.getLogger().error("json parse error:", e);
            queryRecordBean.setIntention(null);
        }
        queryRecordBean.setMultipleTurn(queryRecordEntity.isMultipleTurn());
        queryRecordBean.setSuccess(queryRecordEntity.isSuccess());
        queryRecordBean.setErrorCode(queryRecordEntity.getErrorCode());
        queryRecordBean.setErrorDetail(queryRecordEntity.getErrorDetail());
        // The feedback and confirmable-word lists are never restored and remain null, since the
        // entity carries at most flags for them.
        queryRecordBean.setRemark(queryRecordEntity.getRemark());
        return queryRecordBean;
    }
}
