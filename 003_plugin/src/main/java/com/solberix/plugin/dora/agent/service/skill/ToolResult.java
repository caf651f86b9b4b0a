package com.solberix.plugin.dora.agent.service.skill;

import com.solberix.plugin.dora.agent.bean.enums.InteractionType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 工具执行结果
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ToolResult {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 结果数据
     */
    private Object data;

    /**
     * SSE 展示数据
     */
    private Object sseData;

    /**
     * {@code sseData} 专用的 SSE 类型
     */
    private String sseDataType;

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * 步骤摘要
     */
    private String stepSummary;

    /**
     * 详细进度信息（可选）
     */
    private List<String> progressDetails;

    /**
     * 是否需要用户交互
     */
    private boolean requireUserInteraction;

    /**
     * 交互数据（如多个候选项供用户选择）
     */
    private Object interactionData;

    /**
     * 交互类型
     */
    private InteractionType interactionType;

    /**
     * 创建成功结果
     *
     * @param data 结果数据
     * @return ToolResult
     */
    public static ToolResult success(Object data) {
        // Fields not set here keep their defaults: null objects and false for
        // requireUserInteraction.
        return ToolResult.builder()
                .success(true)
                .data(data)
                .build();
    }

    /**
     * 创建失败结果
     *
     * @param errorMessage 错误信息
     * @return ToolResult
     */
    public static ToolResult failure(String errorMessage) {
        // data stays null and requireUserInteraction stays false, so errorMessage is the only
        // content.
        return ToolResult.builder()
                .success(false)
                .errorMessage(errorMessage)
                .build();
    }

    /**
     * 创建成功结果并指定 SSE 展示数据。
     *
     * @param data         结果数据
     * @param sseData      SSE 展示数据
     * @param sseDataType  sseData 的专用类型
     * @return ToolResult
     */
    public static ToolResult successWithSse(Object data, Object sseData, String sseDataType) {
        // sseDataType describes sseData only, not data.
        return ToolResult.builder()
                .success(true)
                .data(data)
                .sseData(sseData)
                .sseDataType(sseDataType)
                .build();
    }

    /**
     * 创建需要用户交互的结果
     *
     * @param interactionData 交互数据（如候选项列表）
     * @return ToolResult
     */
    public static ToolResult requireUserInteraction(Object interactionData) {
        // Marked successful, so checking success alone cannot tell this from a finished result;
        // callers must also read requireUserInteraction. interactionType is left null.
        return ToolResult.builder()
                .success(true)
                .requireUserInteraction(true)
                .interactionData(interactionData)
                .build();
    }

}
