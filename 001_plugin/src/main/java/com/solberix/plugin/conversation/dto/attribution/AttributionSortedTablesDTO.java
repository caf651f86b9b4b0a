package com.solberix.plugin.conversation.dto.attribution;

import java.util.List;

import lombok.Data;

/**
 * 归因分析的升序降序数据表（前端调用）回参类
 */
@Data
public class AttributionSortedTablesDTO {
    //降序数据表
    private List<AttributionTableDTO> descTables;
    //升序数据表
    private List<AttributionTableDTO> ascTables;
    //归因类型
    private AttributionType attributionType;
}
