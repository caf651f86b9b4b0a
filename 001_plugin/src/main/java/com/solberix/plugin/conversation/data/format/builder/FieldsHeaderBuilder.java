package com.solberix.plugin.conversation.data.format.builder;

import com.solberix.plugin.conversation.data.format.FieldsHeaderBuilderContext;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.List;

/**
 * 字段表头构建器接口
 * 负责构建图表的字段表头信息，包括字段名称、单位等
 *
 */
public interface FieldsHeaderBuilder {

    /**
     * 构建字段表头
     *
     */
    void build(FieldsHeaderBuilderContext context);

    /**
     * 获取当前 builder 支持的图表类型列表
     */
    List<ChartType> getSupportedChartTypes();
}
