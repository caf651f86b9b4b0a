/*
 * Plain Lombok data bean that adds toLogString for compact logging alongside the generated
 * accessors.
 */
package com.solberix.plugin.conversation.bean.session;

import java.util.List;

import lombok.Data;

/**
 * 上一轮问答结果中的一列：字段所在的表、字段名、该列的值，以及是否为分组维度。
 * 识别意图时作为上一轮结果发给 AI 服务
 */
@Data
public class AIPreResultBean {
    /**
     * 分组维度所在的表 id，非分组列为空串
     */
    private String tableId;

    private String tableField;

    private List<Object> values;

    private boolean groupBy;

    /**
     * 日志用的简短描述，不含列的值
     */
    public String toLogString() {
        // Example: three values print as values=3, and a null list prints as values=0.
        return "{tableId=" + tableId + ", tableField=" + tableField + ", groupBy=" + groupBy
                + ", values=" + (values == null ? 0 : values.size()) + "}";
    }
}
