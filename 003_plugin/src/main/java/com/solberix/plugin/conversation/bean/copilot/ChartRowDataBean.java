/*
 * Holds chart results as rows, built either through the four-list constructor or by transposing a
 * column-wise ChartDataBean; the remaining fields keep their defaults until a setter changes them.
 */
package com.solberix.plugin.conversation.bean.copilot;

import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ChartRowDataBean {
    private List<String> fieldIds;
    private List<String> fieldNames;
    private List<List<Object>> rowData;
    private List<String> fieldTypes;
    private boolean hasNext;
    private int totalRowCount;
    private boolean tableWidget;
    private List<Map<String, Object>> columnFormats;

    /**
     * Leaves hasNext false, totalRowCount zero and the other fields null.
     */
    public ChartRowDataBean(List<String> fieldIds, List<String> fieldNames, List<List<Object>> rowData, List<String> fieldTypes) {
        this.fieldIds = fieldIds;
        this.fieldNames = fieldNames;
        this.rowData = rowData;
        this.fieldTypes = fieldTypes;
    }

    /**
     * Returns null for null input; the field id and name lists are set as the same references the
     * source holds.
     */
    public static ChartRowDataBean fromChartDataBean(ChartDataBean chartDataBean) {
        if (chartDataBean == null) {
            return null;
        }

        ChartRowDataBean chartRowDataBean = new ChartRowDataBean();
        chartRowDataBean.setFieldIds(chartDataBean.getFieldIds());
        chartRowDataBean.setFieldNames(chartDataBean.getFieldNames());
        // Empty column data yields a new empty row list instead of a transpose.
        if (CollectionUtils.isEmpty(chartDataBean.getFieldData())) {
            chartRowDataBean.setRowData(new ArrayList<>());
        } else {
            // column-wise field data is transposed into rows
            int rowCount = chartDataBean.getFieldData().get(0).size();
            // Example: columns [[a, b], [1, 2]] become rows [[a, 1], [b, 2]].
            List<List<Object>> transposedData = IntStream
                    .range(0, rowCount)
                    .mapToObj(row -> chartDataBean.getFieldData().stream()
                            .map(column -> column.get(row))
                            .collect(Collectors.toList()))
                    .collect(Collectors.toList());

            chartRowDataBean.setRowData(transposedData);
        }
        return chartRowDataBean;
    }
}
