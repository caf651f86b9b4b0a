/*
 * Filter node that joins a left and a right child filter; its JSON type name is "combineFilter".
 */
package com.solberix.plugin.conversation.model.bi.basic.filter;

import com.solberix.plugin.conversation.model.Model;
import lombok.Data;

@Data
@Model("combineFilter")
public class CombineFilter implements ItemFilter {
    ItemFilter left;
    ItemFilter right;
    CombineType combineType;
}
