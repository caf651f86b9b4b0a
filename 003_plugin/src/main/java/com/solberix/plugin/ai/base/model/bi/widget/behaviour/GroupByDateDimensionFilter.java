package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.Model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description 时间维度的group过滤器
 **/
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Model("GroupByDateDimensionFilter")
public class GroupByDateDimensionFilter extends GroupByFilter {
}
