package com.solberix.plugin.conversation.dto.attribution;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 查询结果表信息
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AttributionSortedTablesDTO {
    /**
     * 降序时的数据表格
     */
    private List<AttributionTableDTO> descTables;

    /**
     * 升序时的数据表格
     */
    private List<AttributionTableDTO> ascTables;

    /**
     * 归因类型
     */
    private AttributionType attributionType;

}
