package com.solberix.plugin.ai.base.model.bi.widget.behaviour;

import com.solberix.plugin.ai.base.model.Model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description group之前的筛选
 **/
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Model("GroupFilter")
public class GroupFilter extends AbstractFilter {
}
