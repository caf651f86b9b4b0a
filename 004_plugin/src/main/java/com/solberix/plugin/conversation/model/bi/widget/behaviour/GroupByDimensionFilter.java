package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description 维度的group过滤器
 **/
@EqualsAndHashCode(callSuper = true)
@ToString
@Model("GroupByDimensionFilter")
public class GroupByDimensionFilter extends GroupByFilter {
}
