/*
 * Named query condition with plain values, range values and a range flag; Lombok @Data generates
 * its accessors.
 */
package com.solberix.plugin.chat.dashboard.api.searching.query;

import lombok.Data;

import java.util.List;

@Data
public class QueryCondition {
    private String conditionName;

    private List<String> normalValue;

    private boolean range;

    private List<String> rangeValue;

}
