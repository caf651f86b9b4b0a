package com.solberix.plugin.conversation.bean;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.Locale;

import lombok.Builder;
import lombok.Data;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 画图解析需要的入参
 */
@Data
@Builder
public class ChartResolutionParams {
    /**
     * 问题整体解析结果
     */
    private final IntentionStatus status;

    /**
     * 意图识别结果
     * - 存在可能为null，注意判空
     */
    @Nullable
    private final Intention intention;

    /**
     * 会话
     */
    private final ConversationChatSession conversationSession;

    /**
     * 当前的主题信息
     */
    private final ConversationSubjectSessionInfo subjectSessionInfo;

    /**
     * 当前主题的模型id
     */
    private final String modelId;

    /**
     * 翻译过的用户提问
     * - 可能为null，注意判空
     */
    @Nullable
    private final QuerySentence transferredQuestion;

    /**
     * 画图的描述
     * - 可能为null，注意判空
     */
    @Nullable
    private final QuerySentence chartDescription;

    /**
     * 系统结论的内容
     * - 可能为null，注意判空
     */
    @Nullable
    private final QuerySentence chartConclusionContent;

    /**
     * 对画图结果的解读
     * - 可能为null，注意判空
     */
    @Nullable
    private final String resultAnalysis;

    /**
     * 图像类型
     */
    private final ChartType chartType;

    /**
     * 用户属性
     */
    private final UserAuthority userAuthority;

    /**
     * 原始(用户输入的)问题
     * - 不能为null，注意判空
     */
    @NotNull
    private final String query;

    /**
     * 从用户原始问题中解析出来的UserQuery
     */
    private final QuerySentence parsedQuery;

    /**
     * AI功能
     */
    private final AIFunction aiFunction;

    /**
     * quote info
     */
    private final QuotedInfoDTO quotedInfo;

    /**
     * user's preferred locale
     */
    @Nullable
    private final Locale locale;
}
