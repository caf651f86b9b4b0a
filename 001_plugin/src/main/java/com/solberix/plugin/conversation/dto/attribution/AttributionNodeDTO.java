/*
 * Tree node of attribution data with current, previous and derived values; children starts as an
 * empty list, so children can be added without a null check.
 */
package com.solberix.plugin.conversation.dto.attribution;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class AttributionNodeDTO {
    private String name;
    private Double currentValue;
    private Double preValue;
    private Double fluctuation;
    private Double groupProportion;
    private Double contribution;
    private boolean hasChildren;
    private List<AttributionNodeDTO> children = new ArrayList<>();
}
