package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;

import lombok.Data;

/**
 * @Description 设置字段在组件中的显示名
 **/
@Data
@Model("SetAlias")
public class SetAlias implements AnalysisBehaviour {
    /**
     * 别名
     */
    private String alias;
}
