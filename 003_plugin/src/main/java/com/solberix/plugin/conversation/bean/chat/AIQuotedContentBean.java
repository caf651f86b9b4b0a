/*
 * Carries content that a user quoted from earlier in the conversation: the query sentence, its
 * chart results, the summary text and the disambiguation choices. Every field is nullable, so a
 * quote may fill any subset of them. Lombok @Data supplies the implicit no-arg constructor and the
 * accessors.
 */
package com.solberix.plugin.conversation.bean.chat;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;

import java.util.List;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class AIQuotedContentBean {
    /**
     * 引用的用户query
     */
    @Nullable
    private QuerySentence quotedSentence;
    /**
     * 引用的查询结果
     */
    @Nullable
    private List<ChartDataBean> quotedResults;
    /**
     * 引用的查询结果总结
     */
    @Nullable
    private String quotedConclusion;
    /**
     * 引用的消歧结果
     */
    @Nullable
    private List<DisambiguationBean> quotedDisambiguationBeans;
}
