/*
 * Adds an optional tag id to the shared query parameters. Its SuperBuilder also sets the inherited
 * fields, and equality includes them.
 */
package com.solberix.plugin.conversation.service.query.params;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import org.jetbrains.annotations.Nullable;

/**
 * 分析拆解问答的参数：会话所在的标签
 */
@SuperBuilder
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class AnalysisBreakQueryParams extends BaseQueryParams {

    @Nullable
    private final String tagId;

}
