package com.solberix.plugin.ai.base.model.bi.widget;

import com.solberix.plugin.ai.base.model.Model;

import lombok.Data;

/**
 * @Description 指标 一个表字段作为度量
 **/
@Data
@Model("Metric")
public class Metric implements Item, Cloneable {
    /**
     * 字段名 子类可以改写取名规则
     */
    protected String name;
    /**
     * 字段所在的表名
     */
    protected String tableName;

    /**
     * The copy keeps the runtime class, so subclasses can cast the result of super.clone().
     */
    @Override
    public Metric clone() {
        try {
            return (Metric) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
