/*
 * JSON body for opening a session: an optional first query, an optional subject id and a dcMode
 * flag, with Lombok generating accessors and both constructors.
 */
package com.solberix.plugin.conversation.api.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OpenSessionRequestBean {

    /**
     * 用户首次输入的问题，可能是问题文本，也能是已经讨论好的语义句子
     */
    @Nullable
    private String query;

    /**
     * 要聚焦的主题ID, 有可能会没有
     */
    @Nullable
    private String subjectId;

    /**
     * 是否是空间会话
     */
    private boolean dcMode;
}
