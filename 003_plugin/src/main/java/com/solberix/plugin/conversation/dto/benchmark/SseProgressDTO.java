/*
 * Lombok data holder. duration is a boxed Long, so it may be null.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import lombok.Data;

/**
 * 评测问答过程中的一个步骤：任务 id、状态、耗时和数据类型
 */
@Data
public class SseProgressDTO {

    private String taskId;

    private String status;

    private Long duration;

    private String dataType;
}
