/*
 * One condition: a single column tested with one FilterType, registered as unaryFilter.
 */
package com.solberix.plugin.ai.base.model.bi.basic.filter;

import com.solberix.plugin.ai.base.model.Model;
import lombok.Data;

@Data
@Model({"unaryFilter"})
public class UnaryFilter implements ItemFilter {
    private String column;
    private FilterType filterType;

}
