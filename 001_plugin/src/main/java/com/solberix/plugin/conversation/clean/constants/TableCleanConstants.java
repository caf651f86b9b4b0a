package com.solberix.plugin.conversation.clean.constants;

/**
 * @Title : 常量配置
 * @Description :清理逻辑常数
 */
public class TableCleanConstants {

    /**
     * 有序表中最大行数
     */
    public static final long MAX_ALLOWED_ROWS = 500000L;

    /**
     * 批量删除大小
     */
    public static final int BATCH_DELETE_SIZE = 1000;

    /**
     * 有序表保留大小
     */
    public static final long STORE_SIZE = 100000L;

    /**
     * 每个表的记录最大数
     */
    public static final int MAX_SINGLE_TABLE_NUM = 20;

    /**
     * 所有表最大数量
     */
    public static final int MAX_ALL_TABLES_NUM = 50;

    /**
     * 文件存储位置
     */
    public static final String FILE_STORE_ROAD = "assets/ai/conversation/table";
}
