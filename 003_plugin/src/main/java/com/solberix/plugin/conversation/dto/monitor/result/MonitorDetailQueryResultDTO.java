/*
 * Lombok data holder with two lists, metas and rows. Both are null until set.
 */
package com.solberix.plugin.conversation.dto.monitor.result;

import java.util.List;

import lombok.Data;

/**
 * 监控明细查询的结果：列的描述和每一行的数据
 */
@Data
public class MonitorDetailQueryResultDTO {
    private List<Meta> metas;
    private List<RowData> rows;

    /**
     * 一列的描述
     */
    @Data
    public static class Meta {
    }

    /**
     * 一行的数据，按列的顺序
     */
    @Data
    public static class RowData {
        /**
         * Cells are untyped Objects, so a reader checks each value's type before using it.
         */
        private List<Object> data;
    }
}
