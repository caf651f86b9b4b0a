package com.solberix.plugin.conversation.bean.subject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 业务包的id与名称
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubjectNameBean {
    /**
     * 业务包id
     */
    private String subjectId;

    /**
     * 业务包名称
     */
    private String subjectName;
}
