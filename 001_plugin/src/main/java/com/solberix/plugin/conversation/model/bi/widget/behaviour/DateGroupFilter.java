package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 日期字段上的分组过滤
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Model("DateGroupFilter")
public class DateGroupFilter extends GroupFilter {
}
