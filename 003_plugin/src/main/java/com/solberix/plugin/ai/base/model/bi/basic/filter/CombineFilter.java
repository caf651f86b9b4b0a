/*
 * Joins two filters by AND or OR; either side may nest another CombineFilter.
 */
package com.solberix.plugin.ai.base.model.bi.basic.filter;

import com.solberix.plugin.ai.base.model.Model;
import lombok.Data;

@Data
@Model({"combineFilter"})
public class CombineFilter implements ItemFilter {
    ItemFilter left;
    ItemFilter right;
    CombineType combineType;
}
