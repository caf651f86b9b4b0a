package com.solberix.plugin.conversation.type;

/**
 * 业务类型
 *
 */
public enum BusinessType {
    /**
     * Plain constants with no fields. Renaming one changes the text that name() returns and that
     * valueOf() accepts.
     */
    TABLE_SUBJECT,//主题表格
    FIELD,//字段
    FILTER,//筛选条件
    BUSINESS, //业务包
    RESULT //结果
}
