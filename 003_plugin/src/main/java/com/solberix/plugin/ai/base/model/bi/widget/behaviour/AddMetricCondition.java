package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.Model;

import java.util.List;

import lombok.Data;

/**
 * 给名为 name 的指标加上公式条件，公式中以 ${字段id} 引用 fieldIds 里的字段
 */
@Data
@Model("AddMetricCondition")
public class AddMetricCondition implements PreprocessingBehaviour {

    /**
     * 指标名称
     */
    private String name;

    /**
     * 条件公式，例如 "${a} > ${b}"
     */
    private String formula;

    /**
     * 公式引用的字段ID
     */
    private List<String> fieldIds;
}
