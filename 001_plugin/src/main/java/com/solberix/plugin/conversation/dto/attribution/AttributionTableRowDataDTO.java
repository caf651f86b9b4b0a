/*
 * Lombok data holder for one attribution table row, with field ids and values, current and
 * previous values, fluctuation, contribution and group proportion.
 */
package com.solberix.plugin.conversation.dto.attribution;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AttributionTableRowDataDTO {
    private List<String> fieldIds;
    @Nullable
    private List<Object> fieldValues;
    @Nullable
    private Double groupProportion;
    private Double currentValue;
    @Nullable
    private Double preValue;
    @Nullable
    private Double fluctuation;
    @Nullable
    private Double contribution;
}
