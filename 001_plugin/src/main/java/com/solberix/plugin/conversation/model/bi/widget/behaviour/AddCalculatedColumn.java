/*
 * Carries the data for a preprocessing step that adds a calculated column: its name, formula, the
 * IDs of the new fields and an optional original compute type. Lombok @Data supplies accessors,
 * equals, hashCode and toString.
 */
package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;
import com.solberix.plugin.conversation.model.bi.widget.base.SwiftComputeType;

import java.util.List;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
@Model("AddCalculatedColumn")
public class AddCalculatedColumn implements PreprocessingBehaviour {

    /**
     * 计算列名称
     */
    private String name;


    /**
     * 公式
     */
    private String formula;


    /**
     * 创建新字段的ID
     */
    private List<String> fieldIds;

    /**
     * 原始计算类型
     */
    @Nullable
    private SwiftComputeType originalComputeType;
}
