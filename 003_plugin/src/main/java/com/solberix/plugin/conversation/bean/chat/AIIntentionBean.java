/*
 * Holds one intent-recognition result: the recognized intentions (which may be null), their
 * status, the rewritten query sentences and the id of the model that produced them. Lombok's
 * builder constructs it, and @Data adds accessors, equals and hashCode.
 */
package com.solberix.plugin.conversation.bean.chat;

import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
@Builder
public class AIIntentionBean {
    /**
     * 槽位抽取结果
     */
    @Nullable
    private List<Intention> intentions;

    /**
     * 意图状态
     */
    private IntentionStatus status;

    /**
     * 改写后的查询列表
     */
    private List<QuerySentence> queryList;


    /**
     * 该结果对应的AI模型ID
     */
    private String modelId;
}
