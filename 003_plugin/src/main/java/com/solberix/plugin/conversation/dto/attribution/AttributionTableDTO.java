package com.solberix.plugin.conversation.dto.attribution;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 归因结果的表格信息
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AttributionTableDTO {
    /**
     * 归因维度字段
     */
    private List<String> dimensionNames;

    /**
     * 组成表名的维度的数据
     */
    private List<String> tableNames;

    /**
     * 表格列头
     */
    private List<String> headers;

    /**
     * 表格行数据
     */
    private List<AttributionTableRowDataDTO> tableRows;
}
