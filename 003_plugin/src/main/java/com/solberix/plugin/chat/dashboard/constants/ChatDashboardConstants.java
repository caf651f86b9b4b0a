package com.solberix.plugin.chat.dashboard.constants;

/**
 * 仪表板常量类
 */
public class ChatDashboardConstants {

    // 仪表板主题ID
    public static final String CHAT_DASHBOARD_SUBJECT_ID = "CHAT_DASHBOARD_SUBJECT_ID";

    // 仪表板资产名称
    public static final String CHAT_DASHBOARD_SUBJECT_NAME = "仪表板资产";
}
