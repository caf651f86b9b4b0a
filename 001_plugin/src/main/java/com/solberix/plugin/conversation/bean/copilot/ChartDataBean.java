/*
 * Lombok-generated mutable holder for chart data: lists of field ids, dIds and field names, plus
 * fieldData, a list of rows of untyped values.
 */
package com.solberix.plugin.conversation.bean.copilot;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class ChartDataBean {
    private List<String> fieldIds;
    private List<String> dIds;
    private List<String> fieldNames;
    private List<List<Object>> fieldData;
}
