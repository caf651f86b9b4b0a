package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description group之前的筛选
 **/
@EqualsAndHashCode(callSuper = true)
@ToString
@Model("GroupFilter")
public class GroupFilter extends AbstractFilter {
}
