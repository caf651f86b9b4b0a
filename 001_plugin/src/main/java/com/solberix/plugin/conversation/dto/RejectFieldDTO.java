/*
 * Lombok bean locating one field by subject, model, table and field id plus its name, in all-args
 * constructor order.
 */
package com.solberix.plugin.conversation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户无权使用的字段，修改意图时交给 AI 服务剔除
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RejectFieldDTO {
    private String subjectId;
    private String modelId;
    private String tableId;
    private String fieldId;
    private String fieldName;
}
