package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;

/**
 * @Description 过滤器 极为简单的过滤行为
 **/
@Model("DetailFilter")
public class DetailFilter extends AbstractFilter {
}
