/*
 * Model class, annotated as SwiftCompute, that holds a single quick-calculation type; Lombok
 * derives equals, hashCode and toString from that one field.
 */
package com.solberix.plugin.conversation.model.bi.widget.base;

import com.solberix.plugin.conversation.model.Model;
import com.solberix.plugin.conversation.model.bi.AiModel;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description 快速计算
 **/
@EqualsAndHashCode
@ToString
@Model("SwiftCompute")
public class SwiftCompute implements AiModel {
    /**
     * 快速计算类型
     */
    private SwiftComputeType computeType;

    public SwiftComputeType getComputeType() {
        return computeType;
    }

    /**
     * Any value is stored, including null.
     */
    public void setComputeType(SwiftComputeType computeType) {
        this.computeType = computeType;
    }
}
