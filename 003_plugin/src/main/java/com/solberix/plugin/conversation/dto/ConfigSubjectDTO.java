/*
 * Lombok generates the accessors and both constructors. The all-args constructor takes subjectId,
 * subjectName and position in that order.
 */
package com.solberix.plugin.conversation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 配置页列出的一个主题：主题 id、名称和所在位置
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConfigSubjectDTO {
    private String subjectId;
    private String subjectName;
    private String position;
}
