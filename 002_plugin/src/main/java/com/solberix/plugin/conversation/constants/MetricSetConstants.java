/*
 * Holds the reserved subject id and name for metric-set chat, the prefixes of its temporary and
 * session subject records, and the session subject name.
 */
package com.solberix.plugin.conversation.constants;

/**
 * Holds only static String constants.
 */
public class MetricSetConstants {

    /**
     * 指标服务 主题预留资源id
     */
    public static final String METRIC_SET_SUBJECT_ID = "DORA_METRIC_SET_SUBJECT_ID";

    /**
     * 指标服务 主题预留资源名称
     */
    public static final String METRIC_SET_SUBJECT_NAME = "DORA_METRIC_SET_SUBJECT";

    /**
     * 指标服务 指标集记录上缀
     */
    public static final String METRIC_SET_TEMP_SUBJECT_PREFIX = "DORA_METRIC_SET_TEMP_";

    /**
     * 指标服务 主题聊天session主题记录上缀
     */
    public static final String METRIC_SET_SESSION_SUBJECT_PREFIX = "DORA_METRIC_SET_SESSION_";

    /**
     * 指标服务 主题聊天session主题名称
     */
    public static final String METRIC_SET_SESSION_SUBJECT_NAME = "DORA_METRIC_SET_SESSION_SUBJECT";
}
