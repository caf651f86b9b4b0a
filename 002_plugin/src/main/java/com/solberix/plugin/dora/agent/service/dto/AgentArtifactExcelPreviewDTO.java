/*
 * Lombok data holders for an Excel preview: a file with its active sheet and a list of sheets,
 * each carrying its size and a table of field descriptions plus rows of cells. @Data supplies
 * accessors, equals, hashCode and toString; @Builder and the two constructors let instances be
 * built fluently or created empty and filled through setters.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentArtifactExcelPreviewDTO {

    private String type;
    /**
     * 文件名
     */
    private String fileName;
    /**
     * 当前激活的Sheet ID
     */
    private String activeSheetId;
    /**
     * Sheet列表
     */
    private List<SheetPreviewDTO> sheets;
    
    /**
     * The row and column totals are stored separately from tableData, so they need not equal the
     * number of rows actually carried.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SheetPreviewDTO {
        /**
         * Sheet ID
         */
        private String sheetId;
        
        /**
         * Sheet名称
         */
        private String sheetName;
        
        /**
         * Sheet索引
         */
        private Integer sheetIndex;
        
        /**
         * 总行数
         */
        private Integer totalRows;
        
        /**
         * 总列数
         */
        private Integer totalColumns;
        
        /**
         * 表格数据
         */
        private TableDataDTO tableData;
    }
    
    /**
     * Each row is a list of strings, so every cell value arrives as text regardless of the field's
     * type.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TableDataDTO {
        /**
         * 字段信息
         */
        private List<FieldDTO> fields;
        
        /**
         * 数据行
         */
        private List<List<String>> data;
    }
    
    /**
     * The type code is a boxed Integer and may be null when not set.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FieldDTO {
        /**
         * 字段ID
         */
        private String id;
        
        /**
         * 字段名称
         */
        private String name;
        
        /**
         * 字段转换名称
         */
        private String transferName;
        
        /**
         * 字段类型
         */
        private Integer type;
    }
}
