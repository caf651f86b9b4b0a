package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;
import com.solberix.plugin.conversation.model.bi.widget.Item;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * @Description 选中一个字段 只用于过滤 不作为组件的展示字段
 **/
@Data
@Model("SelectFilterItem")
public class SelectFilterItem implements GlobalBehaviour {
    /**
     * 过滤所用的字段
     */
    private Item item;
    /**
     * 全局行为的位置索引
     */
    private Integer index;
    /**
     * The lists are mutable, as the add defaults of GlobalBehaviour write into them.
     */
    private List<PreprocessingBehaviour> preprocessingBehaviours = new ArrayList<>();
    private List<AnalysisBehaviour> analysisBehaviours = new ArrayList<>();
}
