/*
 * Holds the reserved subject id and name for the BI data catalog, plus the prefixes that mark its
 * temporary, session and preload subject records.
 */
package com.solberix.plugin.conversation.constants;

/**
 * dora数据目录 常量
 *
 */
public final class DoraBiCatalogConstants {

    /**
     * dora BI目录 预留资源id
     */
    public static final String SUBJECT_ID = "DORA_BI_CATALOG_SUBJECT_ID";

    /**
     * Display name that goes with SUBJECT_ID.
     */
    public static final String SUBJECT_NAME = "BI数据目录";
    /**
     * BI目录 主题记录临时表前缀
     */
    public static final String TEMP_SUBJECT_PREFIX = "DORA_BI_CATALOG_TEMP_";

    /**
     * BI目录 主题聊天session主题记录前缀
     */
    public static final String SESSION_SUBJECT_PREFIX = "DORA_BI_CATALOG_SESSION_";

    /**
     * BI目录聊天：二次注册前的用于延迟注册主题的载体前缀
     */
    public static final String  PRELOAD_CARRIER_PREFIX = "DORA_BI_CATALOG_PRELOAD_";


    /**
     * A private constructor and a final class, so the class cannot be instantiated or extended.
     */
    private DoraBiCatalogConstants() {
    }
}
