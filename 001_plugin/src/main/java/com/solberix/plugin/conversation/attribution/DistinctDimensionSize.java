/*
 * Pairs a dimension field with its count of distinct values.
 */
package com.solberix.plugin.conversation.attribution;

import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import lombok.Data;

@Data
public class DistinctDimensionSize {
    private TableFieldDataBean field;
    private int distinctSize;
}
