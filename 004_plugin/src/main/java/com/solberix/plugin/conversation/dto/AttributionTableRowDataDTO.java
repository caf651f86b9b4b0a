/*
 * One row of an attribution table, either a dimension value or a sub-metric, carrying current and
 * previous values, fluctuation, contribution and group share, with child rows nesting into a tree.
 */
package com.solberix.plugin.conversation.dto;

import com.fr.stable.AssistUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class AttributionTableRowDataDTO {

    private RowType rowType;
    private String fieldId;
    @Nullable
    private Object fieldValue;
    @Nullable
    private Double groupProportion;
    private Double currentValue;
    @Nullable
    private Double preValue;
    @Nullable
    private Double fluctuation;
    @Nullable
    private Double contribution;
    /**
     * Being final and set here, the list is filled in place; Lombok makes a getter but no setter
     * for it.
     */
    private final List<AttributionTableRowDataDTO> children = new ArrayList<>();

    /**
     * Equality and hash use only fieldValue and groupProportion, so two rows with equal value and
     * share count as equal even when row type, metrics or children differ.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof AttributionTableRowDataDTO && AssistUtils.equals(fieldValue, ((AttributionTableRowDataDTO) o).fieldValue)
                && AssistUtils.equals(groupProportion, ((AttributionTableRowDataDTO) o).groupProportion);
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(fieldValue, groupProportion);
    }

    public enum RowType {
        /**
         * 维度值
         */
        DIMENSION_VALUE,

        /**
         * 子指标
         */
        SUB_METRIC,

    }

}
