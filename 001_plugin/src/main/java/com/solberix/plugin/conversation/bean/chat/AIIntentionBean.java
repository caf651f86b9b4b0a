/*
 * Wraps either an intention recognition request or its result and is built through Lombok's
 * builder; modelId is only used for requests, and intentions may be null, so readers must check it
 * before iterating.
 */
package com.solberix.plugin.conversation.bean.chat;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import org.jetbrains.annotations.Nullable;

/**
 * 意图识别结果 和 意图识别请求 的封装类
 */
@Data
@Builder
public class AIIntentionBean {
    /**
     * 意图识别结果列表：chain 和 queryList
     */
    @Nullable
    private List<Intention> intentions;

    private IntentionStatus status;

    private List<QuerySentence> queryList;
    //意图识别请求使用
    private String modelId;
}
