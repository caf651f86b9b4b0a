package com.solberix.plugin.ai.base.model.bi.widget;

import com.solberix.plugin.ai.base.model.Model;

import lombok.Data;

/**
 * @Description 维度 一个表字段作为分组
 **/
@Data
@Model("Dimension")
public class Dimension implements Item {
    /**
     * 字段名
     */
    private String name;
    /**
     * 字段所在的表名
     */
    private String tableName;
}
