/*
 * Pairs a metric expression's compute type with the source-table field ids it uses; Lombok
 * supplies accessors and an all-args constructor.
 */
package com.solberix.plugin.conversation.widget.generate.bean;

import com.solberix.plugin.ai.base.model.bi.widget.base.SwiftComputeType;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class AddCalculatedColumnOriginInfoBean {
    //指标EXPR计算类型
    private SwiftComputeType swiftComputeType;
    //使用的原表字段id
    private List<String> usedFields;
}
