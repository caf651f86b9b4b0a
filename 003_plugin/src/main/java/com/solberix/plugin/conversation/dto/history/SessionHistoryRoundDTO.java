package com.solberix.plugin.conversation.dto.history;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AttributionTablesDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.session.history.ConversationHistorySubjectStatus;
import com.solberix.plugin.conversation.type.HistoryRoundResultType;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 会话历史轮次信息 DTO
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class SessionHistoryRoundDTO {

    /**
     * 本次执行的唯一 ID
     */
    private String queryId;

    /**
     * 用户本轮查询输入语句
     */
    private QuerySentence originQuery;

    /**
     * 本轮查询的响应策略
     * @see com.solberix.plugin.conversation.type.ResponseStrategy
     */
    private ResponseStrategy responseStrategy;

    /**
     * 查询开始时间（时间戳毫秒）
     */
    private Long queryTime;

    /**
     * 查询更新时间（时间戳毫秒）
     */
    private Long updateTime;

    /**
     * 会话模式
     */
    private String conversationMode;

    /**
     * 标签 Id
     */
    private String tagId;

    /**
     * 主题 Id
     */
    private String subjectId;

    /**
     * Session 会话元数据信息
     */
    private ChatSessionInfoDTO sessionInfo;

    /**
     * 失败时错误码
     */
    private String errorCode;

    /**
     * 失败错误信息
     */
    private String errorMsg;

    /**
     * 查询状态
     * @see QueryStatus
     */
    private QueryStatus status;

    /**
     * 查询过程产生的主题状态
     */
    private ConversationHistorySubjectStatus subjectStatus;

    /**
     * 轮次结果类型
     */
    private HistoryRoundResultType roundResultType;

    /**
     * 检索过程如果涉及查数，包含查数的结果，具体参考 dto 定义
     */
    private AIChatResultDTO chatResult;

    /**
     * 归因分析相关表信息的元数据
     */
    private AttributionTablesDTO attributionTables;

    /**
     * 本轮检索过程 buffer
     */
    private StreamReportBuffer report;

    /**
     * 出现引用的情况下，保存引用的相关信息
     */
    private QuotedInfoDTO quotedInfo;
}
