/*
 * Plain data bean for one table; the all-args constructor takes table name, table id and fields,
 * in that order.
 */
package com.solberix.plugin.conversation.bean.copilot;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 发给 AI 服务的一张表：表名、表 id 和表中的字段
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TableDetailBean {
    private String tableName;

    private String tableId;

    private List<FieldInfoBean> fields;
}
