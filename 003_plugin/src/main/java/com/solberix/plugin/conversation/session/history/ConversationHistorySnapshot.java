/*
 * Holds one recorded round of a conversation as a Lombok data bean: the query and its time, the
 * strategy that handled it, the dataset and status fields, error details, the result and its type,
 * chart snapshots and a stream report buffer. Lombok generates accessors, equals, hashCode,
 * toString and both constructors, and the all-args constructor takes the fields in declaration
 * order.
 */
package com.solberix.plugin.conversation.session.history;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.HistorySnapshot;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.session.history.result.HistoryRoundResult;
import com.solberix.plugin.conversation.type.HistoryRoundResultType;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

/**
 * 对话历史快照
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ConversationHistorySnapshot implements HistorySnapshot {

    // 提问id
    private String queryId;
    // 原始提问
    private QuerySentence originQuery;
    // 用户提问所进入的处理流程
    private ResponseStrategy responseStrategy;
    // 提问时间
    private Long queryTime;
    // 历史记录更新时间
    private Long updateTime;
    // 会话模式
    private String conversationMode;
    // 数据集id
    private String tagId;
    /**
     * Its place in the field list fixes its position among the all-args constructor parameters,
     * right after tagId.
     */
    private String subjectId;
    // 错误码
    private String errorCode;
    // 错误消息
    private String errorMsg;
    //对话状态
    private QueryStatus status;
    /**
     * A round stores this intention status separately from the QueryStatus field above, and each
     * has its own setter.
     */
    private IntentionStatus intentionStatus;
    //对话结果类型
    private HistoryRoundResultType roundResultType;
    // 对话结果
    private HistoryRoundResult roundResult;
    // 图表组件历史信息
    private List<ConversationChartSnapshot> chartSnapshots;

    //流式消息记录器
    private StreamReportBuffer report;
}
