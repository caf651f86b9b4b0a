/*
 * A mutable bean that describes one callable function and its parameters. @Data provides the
 * toString form, equality and setters. The two constructors allow direct building or filling
 * through setters.
 */
package com.solberix.plugin.conversation.session.agent.funcitons;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 交给计划器的一个可调用函数：名称、描述和参数。列表的文本形式直接写入计划器的提示词
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PlannerFunction {
    private String name;

    private String description;

    /**
     * Each parameter records only a name and a type.
     */
    private List<Schema> schema;

    /**
     * 函数的一个参数：名称和类型
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Schema {
        private String name;

        private String type;
    }
}
