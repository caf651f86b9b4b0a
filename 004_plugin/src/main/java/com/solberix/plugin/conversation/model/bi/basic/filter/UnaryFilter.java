/*
 * Leaf filter that applies one FilterType to a named column; its JSON type name is "unaryFilter".
 */
package com.solberix.plugin.conversation.model.bi.basic.filter;

import com.solberix.plugin.conversation.model.Model;
import lombok.Data;

@Data
@Model("unaryFilter")
public class UnaryFilter implements ItemFilter{
    private String column;
    private FilterType filterType;
}
