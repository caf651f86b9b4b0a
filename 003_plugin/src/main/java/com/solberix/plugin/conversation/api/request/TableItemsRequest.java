package com.solberix.plugin.conversation.api.request;

import java.util.List;

import lombok.Data;

/**
 * 表类型组件字段过滤
 */

@Data
public class TableItemsRequest {

    /**
     * 业务包id
     */
    private String subjectId;

    /**
     * 表id
     */
    private String tableId;

    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * 过滤的值
     */
    private List<String> filterValues;

    /**
     * 返回字段
     */
    private List<String> responseFields;

    /**
     * 返回行限制
     */
    private Integer rowLimit;
}
