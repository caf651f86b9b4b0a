/*
 * Fixed limits, a storage folder and a timestamp pattern for trimming stored conversation tables.
 * Going from MAX_ALLOWED_ROWS down to RESERVE_ROWS would drop 300,000 rows, which is 300 batches
 * of BATCH_DELETE_SIZE. The date pattern holds no colons or spaces.
 */
package com.solberix.plugin.conversation.constants;

import java.time.format.DateTimeFormatter;

public class TableCleanConstants {
    //最大存储行数阈值
    public static final long MAX_ALLOWED_ROWS = 500_000;
    //清理后保留的数据行数
    public static final long RESERVE_ROWS = 200_000;
    //单次删除的最大批次
    public static final int BATCH_DELETE_SIZE = 1000;
    //单表存储上限
    public static final long STORE_SIZE = 10000;
    //单表最大容量
    public static final int MAX_SINGLE_TABLE_NUM = 200;
    //所有表容量最大值
    public static final int MAX_ALL_TABLES_NUM = 500;
    //文件存储路径
    public static final String FILE_STORE_ROAD = "assets/ai/conversation/table";
    //时间格式化
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS");
}
