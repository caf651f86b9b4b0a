package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description 时间维度的group过滤器
 **/
@EqualsAndHashCode
@ToString
@Model("GroupByDateDimensionFilter")
public class GroupByDateDimensionFilter extends GroupByFilter {
}
