package com.solberix.plugin.dora.agent.core.session;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AgentInput 是执行单轮任务时的输入对象。
 * <ul>
 *   <li>{@link #query} 是用户本轮输入内容；</li>
 *   <li>{@link #sessionId} 是会话标识；</li>
 *   <li>{@link #userId} 是当前用户标识；</li>
 *   <li>{@link #parameters} 用于放可选运行参数；</li>
 *   <li>{@link #files} 是随本轮传递的文件列表。</li>
 * </ul>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentInput {

    /**
     * 用户原始自然语言输入。
     */
    private String query;

    /**
     * 会话标识。
     */
    private String sessionId;

    /**
     * 用户标识。
     */
    private String userId;

    /**
     * 调用方扩展参数。
     */
    @Builder.Default
    private Map<String, Object> parameters = new HashMap<>();

    /**
     * 本轮对话随消息上传的文件，每个元素描述一个文件。
     */
    private List<Map<String, Object>> files;
}
