/*
 * Lombok data holder whose all-args constructor takes errorMessage first, then stackTrace, so
 * argument order matters.
 */
package com.solberix.plugin.conversation.dto.task;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 任务失败时推送给前端的错误信息：错误描述（含错误码）和异常堆栈
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TaskErrorMessageDTO {
    private String errorMessage;

    private String stackTrace;
}
