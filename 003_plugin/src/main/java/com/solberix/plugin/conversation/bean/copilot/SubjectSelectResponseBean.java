/*
 * Plain Lombok bean holding the chosen subject id and a message.
 */
package com.solberix.plugin.conversation.bean.copilot;

import lombok.Data;

/**
 * 大模型选择主题的结果：选中的主题 id，以及命中知识时的说明
 */
@Data
public class SubjectSelectResponseBean {
    private String subjectId;

    private String message;
}
