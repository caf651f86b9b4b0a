/*
 * Extends the shared query parameters with the settings that steer a data query. All fields are
 * final and are set only through the inherited SuperBuilder. The fields marked nullable may be
 * left unset.
 */
package com.solberix.plugin.conversation.service.query.params;

import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.type.ResponseStrategy;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.jetbrains.annotations.Nullable;

/**
 * 数据问答的参数：回答策略、是否独立对话、聚焦的主题、候选主题、指定的图表类型、功能、会话信息和引用内容
 */
@SuperBuilder
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class DataQueryParams extends BaseQueryParams {

    /**
     * Not marked nullable, yet the builder does not enforce a value, so an unset strategy arrives
     * as null.
     */
    private final ResponseStrategy responseStrategy;

    /**
     * A primitive boolean, so it is false when the builder does not set it.
     */
    private final boolean isolatedConversation;

    /**
     * 为空时先为问句选择主题
     */
    @Nullable
    private final String focusSubjectId;

    @Nullable
    private final List<SubjectOptionDTO> subjectOptions;

    /**
     * Text rather than a ChartType value. This matches the nullable chart type string that
     * ChartTypeService accepts.
     */
    @Nullable
    private final String chartType;

    private final AIFunction aiFunction;

    @Nullable
    private final ChatSessionInfoDTO sessionInfo;

    @Nullable
    private final QuotedContentDTO quotedContent;

}
